/*
 * Gives one shared Executor whose execute enqueues each Runnable on a Handler tied to the main
 * Looper, so the task never runs inline on the calling thread.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

// Posts tasks to the Android main thread.
public class MainThreadExecutor implements Executor {
  /**
   * The holder class is loaded, and the instance built, only on the first instance() call.
   */
  private static class SingletonHolder {
    private final static MainThreadExecutor INSTANCE = new MainThreadExecutor();
  }

  public static MainThreadExecutor instance() {
    return MainThreadExecutor.SingletonHolder.INSTANCE;
  }

  private final Handler handler;

  private MainThreadExecutor() {
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void execute(Runnable runnable) {
    handler.post(runnable);
  }
}
