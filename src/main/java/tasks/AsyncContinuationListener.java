package tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Chains a continuation that itself returns a Task. When the antecedent completes, onComplete
 * passes it to AsyncContinuationRunnable on the executor; that runnable calls the continuation and
 * registers this same object on the returned task, whose success, failure or cancel then settles
 * source.
 */
final class AsyncContinuationListener<TResult, TContinuationResult> implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, OnCompleteListener {
  private final Executor executor;
  private final Continuation<TResult, Task<TContinuationResult>> continuation;
  private final TaskCompletionSource<TContinuationResult> source;

  public AsyncContinuationListener(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation, TaskCompletionSource<TContinuationResult> source) {
    this.executor = executor;
    this.continuation = continuation;
    this.source = source;
  }

  @Override
  public final void onComplete(Task task) {
    // Runs for every outcome of the antecedent, including failure and cancel, leaving the
    // continuation to decide how to handle each.
    executor.execute(new AsyncContinuationRunnable(this, task));
  }

  @Override
  public final void onFailure( Exception e) {
    source.setException(e);
  }

  @Override
  public final void onCanceled() {
    source.setCanceled();
  }

  @Override
  public final void onSuccess(TContinuationResult result) {
    source.setResult(result);
  }

  /**
   * Static accessors let AsyncContinuationRunnable reach the private continuation and source.
   */
  static Continuation getContinuation(AsyncContinuationListener listener) {
    return listener.continuation;
  }

  static TaskCompletionSource getCompletionSource(AsyncContinuationListener listener) {
    return listener.source;
  }
}
