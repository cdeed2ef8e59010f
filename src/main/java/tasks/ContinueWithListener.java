/*
 * Links an antecedent task to a continuation that returns a plain value: each completion, whatever
 * its outcome, queues a ContinuationRunnable on the executor, which calls the continuation and
 * settles source. The static accessors give that runnable access to the private continuation and
 * source.
 */
package tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinueWithListener<TResult, TContinuationResult> implements OnCompleteListener<TResult> {
  private final Executor executor;
  private final Continuation<TResult, TContinuationResult> continuation;
  private final TaskCompletionSource<TContinuationResult> source;

  public ContinueWithListener(Executor executor,
                              Continuation<TResult, TContinuationResult> continuation,
                              TaskCompletionSource<TContinuationResult> source) {
    this.executor = executor;
    this.continuation = continuation;
    this.source = source;
  }

  @Override
  public final void onComplete( Task<TResult> task) {
    // Nothing runs on the completing thread; the executor decides where the continuation executes.
    executor.execute(new ContinuationRunnable(this, task));
  }

  static Continuation getContinuation(ContinueWithListener listener) {
    return listener.continuation;
  }

  static TaskCompletionSource getCompletionSource(ContinueWithListener listener) {
    return listener.source;
  }
}
