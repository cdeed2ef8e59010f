/*
 * A play-services CancellationToken backed by a private completion source. trySetNullResult
 * completes that source, which marks cancellation as requested and, through directExecutor, runs
 * every listener registered with onCanceledRequested.
 */
package tasks;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;

final class CancellationTokenImpl extends CancellationToken {
  private final TaskCompletionSource<Void> completionSource = new TaskCompletionSource();

  @Override
  public final boolean isCancellationRequested() {
    // Nothing but trySetNullResult completes the private source here, so this turns true only
    // after that call.
    return completionSource.isComplete();
  }

  /**
   * Forwards cancellation of the internal completionSource to callback via
   * TaskExecutors.directExecutor, and returns this for chaining.
   */
  @Override
  public final CancellationToken onCanceledRequested(OnTokenCanceledListener callback) {
    completionSource.addListener(TaskExecutors.directExecutor, new CancelForwarder(this, callback));
    return this;
  }

  public final void trySetNullResult() {
    completionSource.trySetResult(null);
  }
}
