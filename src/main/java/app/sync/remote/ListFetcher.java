package app.sync.remote;

import app.core.domain.model.remote.RemoteList;
import java.util.List;

/**
 * Abstraction over the means to get lists.
 */
public interface ListFetcher {
  /**
   * Receives the lists that a fetch produced.
   */
  public interface ListCallback {
    void onListReceived(List<RemoteList> lists);

  }

  /**
   * Delivers the result through the callback and not as a return value.
   */
  void fetchList(String listTitle, ListCallback callback);
}
