package tasks;

final class TaskImpl extends TaskBase {
  private final TaskCompletionSource<Void> completionSource = new TaskCompletionSource();

  @Override
  public final boolean isComplete() {
    return completionSource.isComplete();
  }

  /**
   * Forwards cancellation of the internal completionSource to callback via
   * TaskExecutors.directExecutor, and returns this for chaining.
   */
  @Override
  public final TaskBase addOnCanceledListener(CancelCallback callback) {
    TaskCompletionSource<Void> source = this.completionSource;
    CancelForwarder forwarder = new CancelForwarder(this, callback);
    source.addListener(TaskExecutors.directExecutor, forwarder);

    return this;
  }

  public final void trySetNullResult() {
    completionSource.trySetResult(null);
  }
}
