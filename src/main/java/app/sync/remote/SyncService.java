/*
 * Contract for syncing against a RemoteList; results, failures, progress, completion and fatal
 * errors go to a listener, either one passed per call or one registered through addListener and
 * removeListener.
 */
package app.sync.remote;

import app.core.domain.model.remote.RemoteList;
import app.core.domain.model.remote.SyncResult;

public interface SyncService {
  public interface SyncListener {
    void onSuccess(SyncResult result);

    void onFailure(Throwable throwable);

    void onProgress(int progress);
    
    void onComplete(SyncResult result);

    void onFatalError(Throwable throwable);

  }

  void syncWith(RemoteList remoteList,
                SyncListener listener);

  void addListener(SyncListener listener);

  void removeListener(SyncListener listener);

}
