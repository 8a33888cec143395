/*
 * Contract for fetching from a path into a destination, then handing the resulting RemoteList
 * objects to a callback.
 */
package app.sync.remote;

import app.core.domain.model.remote.RemoteList;
import java.util.List;

public interface FileDownloader {
  public interface DownloadCallback {
    void onDownloaded(List<RemoteList> lists);
  }

  void download(String path, String destination, DownloadCallback callback);
}
