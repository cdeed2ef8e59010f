/*
 * Runs a value-returning continuation on the executor and settles the owner's completion source
 * with its result or exception.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

final class ContinuationRunnable<TResult, TContinuationResult> implements Runnable {
  final ContinueWithListener owner;
  final Task<TResult> task;

  ContinuationRunnable(ContinueWithListener owner, Task<TResult> task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public final void run() {
    // When the antecedent task is cancelled, the continuation is skipped and the result is
    // cancelled.
    if (task.isCanceled()) {
      ContinueWithListener.getCompletionSource(owner).setCanceled();
    } else {
      Object result;
      try {
        result = ContinueWithListener.getContinuation(owner).then(task);
      } catch ( RuntimeExecutionException e) {
        if (e.getCause() instanceof Exception) {
          ContinueWithListener.getCompletionSource(owner).setException((Exception)e.getCause());
        } else {
          ContinueWithListener.getCompletionSource(owner).setException(e);
        }

        return;
      } catch ( Exception e) {
        ContinueWithListener.getCompletionSource(owner).setException(e);
        return;
      }

      // A null return is stored as the result, unlike AsyncContinuationRunnable, which treats a
      // null task as a failure.
      ContinueWithListener.getCompletionSource(owner).setResult(result);
    }
  }
}
