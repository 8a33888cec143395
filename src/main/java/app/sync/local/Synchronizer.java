/*
 * Contract for driving updates through their lifecycle; each operation takes a SyncObserver that
 * is told about a mismatch between a local and a remote version string, about updates that become
 * available, and about updates once applied.
 */
package app.sync.local;

import app.core.domain.model.local.Update;

public interface Synchronizer {
  public interface SyncObserver {
    void onVersionMismatch(String local,
                           String remote);

    void onUpdateAvailable(Update update);

    void onUpdateApplied(Update update);

  }

  public void scheduleUpdate(SyncObserver observer);

  public void cancelUpdate(SyncObserver observer);

  public void checkUpdate(SyncObserver observer);

  public void pauseUpdate(SyncObserver observer);

  public void resumeUpdate(SyncObserver observer);

  public void retryUpdate(SyncObserver observer);

  public void clearUpdates(SyncObserver observer);

  /**
   * Takes a single Update.Change rather than a whole Update.
   */
  public void applyUpdate(Update.Change update,
                          SyncObserver observer);

  public void flushUpdates(SyncObserver observer);

  public void releaseUpdates(SyncObserver observer);
}
