package tasks;

import java.util.concurrent.ExecutionException;

import javax.annotation.concurrent.GuardedBy;

/**
 * Counts outcomes from a known number of tasks and settles one TaskCompletionSource once every
 * task has reported. Each callback updates its counter under mLock and then checks for completion,
 * so the final state is decided when the last task reports.
 */
final class AggregateListener implements CompleteListener {
  private final Object mLock = new Object();
  private final int totalCount;
  private final TaskCompletionSource<Void> source;
  @GuardedBy("mLock")
  private int successCount;
  @GuardedBy("mLock")
  private int failureCount;
  @GuardedBy("mLock")
  private int cancelCount;
  @GuardedBy("mLock")
  private Exception exception;
  @GuardedBy("mLock")
  private boolean cancelled;

  @GuardedBy("mLock")
  private final void checkComplete() {
    if (successCount + failureCount + cancelCount == totalCount) {
      if (exception != null) {
        String message = new StringBuilder(54).append(failureCount).append(" out of ").append(totalCount).append(" underlying tasks failed").toString();
        source.setException(new ExecutionException(message, exception));
      } else if (cancelled) {
        source.setCanceled();
      } else {
        source.setResult(null);
      }
    }
  }

  @Override
  public final void onFailure( Exception exception) {
    synchronized (mLock) {
      ++failureCount;
      this.exception = exception;
      checkComplete();
      return;
    }
  }
  @Override
  public final void onCanceled() {
    synchronized (mLock) {
      ++cancelCount;
      cancelled = true;
      checkComplete();
      return;
    }
  }

  @Override
  public final void onSuccess(Object result) {
    synchronized (mLock) {
      ++successCount;
      checkComplete();
      return;
    }
  }
  public AggregateListener(int totalCount, TaskCompletionSource<Void> source) {
    this.totalCount = totalCount;
    this.source = source;
  }
}
