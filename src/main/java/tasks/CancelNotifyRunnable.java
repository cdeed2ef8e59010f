package tasks;

/**
 * Delivers the cancel callback on the executor, re-reading the listener under the forwarder's lock
 * and holding that lock while the listener runs.
 */
final class CancelNotifyRunnable implements Runnable {
  final CanceledListenerForwarder owner;

  CancelNotifyRunnable(CanceledListenerForwarder owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    synchronized (CanceledListenerForwarder.getLock(owner)) {
      if (CanceledListenerForwarder.getListener(owner) != null) {
        CanceledListenerForwarder.getListener(owner).onCanceled();
      }

      return;
    }
  }
}
