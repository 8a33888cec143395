package app.sync.remote;

import app.core.domain.model.remote.RemoteList;
import java.io.File;
import java.util.List;

/**
 * Abstraction over the means to upload data.
 */
public interface FileUploader {
  /**
   * Receives the lists that describe the uploaded files.
   */
  public interface UploadCallback {
    void onUploaded(List<RemoteList> lists);

  }

  /**
   * Files are uploaded under the entry named by parentId, and the result arrives through the
   * callback.
   */
  void upload(String parentId, List<File> files, UploadCallback callback);
}
