/*
 * Contract for opening and closing a connection; the callback receives either the resulting
 * LocalContext, a disconnect notice or the failure exception.
 */
package app.sync.local;

import app.core.domain.model.local.LocalContext;

public interface ConnectionManager {
  public interface ConnectionCallback {
    void onConnected(LocalContext context);

    void onDisconnected();

    void onConnectionFailed(Exception exception);

  }

  void connect(ConnectionCallback callback);

  void disconnect(ConnectionCallback callback);
}
