package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Runs the continuation on the executor's thread and wires the task it returns back to the owning
 * listener.
 */
final class AsyncContinuationRunnable<TResult, TContinuationResult> implements Runnable {
  final AsyncContinuationListener owner;
  final Task<TResult> task;

  AsyncContinuationRunnable(AsyncContinuationListener owner, Task<TResult> task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public final void run() {
    Task<TContinuationResult> result;
    try {
      // A RuntimeExecutionException from reading the antecedent's result is unwrapped so the
      // source fails with the underlying exception; any other exception from the continuation
      // fails the source unchanged.
      result = (Task) AsyncContinuationListener.getContinuation(owner).then(task);
    } catch (RuntimeExecutionException e) {
      if (e.getCause() instanceof Exception) {
        AsyncContinuationListener.getCompletionSource(owner).setException((Exception)e.getCause());
      } else {
        AsyncContinuationListener.getCompletionSource(owner).setException(e);
      }

      return;
    } catch ( Exception e) {
      AsyncContinuationListener.getCompletionSource(owner).setException(e);
      return;
    }

    // A null task cannot be observed, so it is reported as a failure; otherwise the owner listens
    // for the returned task's outcome on the background executor.
    if (result == null) {
      owner.onFailure(new NullPointerException("Continuation returned null"));
    } else {
      Executor executor = TaskExecutors.backgroundExecutor;
      result.addOnSuccessListener(executor, owner);
      result.addOnFailureListener(executor, owner);
      result.addOnCanceledListener(executor, owner);
    }
  }
}
