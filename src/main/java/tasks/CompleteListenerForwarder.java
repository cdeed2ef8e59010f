/*
 * Wraps an OnCompleteListener so it is called on the given executor for every completion, success,
 * failure or cancel, through CompleteNotifyRunnable.
 */
package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CompleteListenerForwarder<TResult> implements OnCompleteListener<TResult> {

  private final Object lock = new Object();
  private final Executor executor;
  @Nullable
  @GuardedBy("lock")
  private OnCompleteListener<TResult> listener;

  public CompleteListenerForwarder(Executor executor, OnCompleteListener<TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void onComplete( Task<TResult> task) {
    // The null check under the lock skips queuing work when no listener is set; the runnable
    // checks again before calling.
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }

    executor.execute(new CompleteNotifyRunnable(this, task));
  }


  /**
   * Static accessors for CompleteNotifyRunnable, which reads listener only while holding this
   * lock.
   */
  static OnCompleteListener getListener(CompleteListenerForwarder forwarder) {
    return forwarder.listener;
  }

  static Object getLock(CompleteListenerForwarder forwarder) {
    return forwarder.lock;
  }
}
