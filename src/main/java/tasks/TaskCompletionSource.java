package tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

/**
 * Completes one play-services Task with a result, an exception or cancellation. Setting a second
 * outcome throws, as with the library's own completion source; trySetResult returns false instead.
 */
final class TaskCompletionSource<TResult> {
  private final CancellationTokenSource cancellation = new CancellationTokenSource();
  private final com.google.android.gms.tasks.TaskCompletionSource<TResult> source =
      new com.google.android.gms.tasks.TaskCompletionSource<>(cancellation.getToken());

  public final void setResult(TResult result) {
    source.setResult(result);
  }

  public final boolean trySetResult(TResult result) {
    return source.trySetResult(result);
  }

  public final void setException(Exception exception) {
    source.setException(exception);
  }

  public final void setCanceled() {
    cancellation.cancel();
  }

  public final boolean isComplete() {
    return source.getTask().isComplete();
  }

  /**
   * The listener is called on executor once the task succeeds.
   */
  public final void addListener(Executor executor, OnSuccessListener<? super TResult> listener) {
    source.getTask().addOnSuccessListener(executor, listener);
  }
}
