/*
 * Delivers a completed task to the forwarder's listener on the executor thread, re-checking the
 * listener under the forwarder's lock and holding that lock while the listener runs.
 */
package tasks;

import com.google.android.gms.tasks.Task;

final class CompleteNotifyRunnable<TResult> implements Runnable {
  final Task<TResult> task;
  final CompleteListenerForwarder owner;

  CompleteNotifyRunnable(CompleteListenerForwarder owner, Task<TResult> task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (CompleteListenerForwarder.getLock(owner)) {
      if (CompleteListenerForwarder.getListener(owner) != null) {
        CompleteListenerForwarder.getListener(owner).onComplete(task);
      }

      return;
    }
  }
}
