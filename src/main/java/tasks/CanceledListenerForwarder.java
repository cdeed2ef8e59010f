package tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Adapts a completion listener into a cancel-only one, calling the wrapped OnCanceledListener on
 * the given executor through CancelNotifyRunnable.
 */
final class CanceledListenerForwarder<TResult> implements OnCompleteListener<TResult> {
  private final Executor executor;
  @Nullable
  @GuardedBy("lock")
  private OnCanceledListener listener;
  /**
   * Guards listener and is shared with CancelNotifyRunnable, so the check here and the delivery
   * there read the field under the same lock.
   */
  private final Object lock;

  @Override
  public final void onComplete(Task<TResult> task) {
    // Only cancelled completions are forwarded. The null check avoids queuing work when there
    // is no listener, and the listener is called on executor.
    if (task.isCanceled()) {
      synchronized (lock) {
        if (listener == null) {
          return;
        }
      }

      executor.execute(new CancelNotifyRunnable(this));
    }
  }

  public CanceledListenerForwarder(Executor executor, OnCanceledListener listener) {
    lock = new Object();
    this.executor = executor;
    this.listener = listener;
  }

  /**
   * Static accessors for CancelNotifyRunnable, which reads listener only while holding the lock
   * returned by getLock.
   */
  static OnCanceledListener getListener(CanceledListenerForwarder forwarder) {
    return forwarder.listener;
  }

  static Object getLock(CanceledListenerForwarder forwarder) {
    return forwarder.lock;
  }
}
