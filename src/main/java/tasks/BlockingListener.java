package tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets a thread wait for one task outcome: success, failure and cancel each release a single-count
 * latch, which carries no result.
 */
final class BlockingListener implements CompleteListener {
  private final CountDownLatch latch = new CountDownLatch(1);

  BlockingListener(TaskOwner owner) {}

  public final void await() throws InterruptedException {
    latch.await();
  }

  @Override
  public final void onFailure( Exception e) {
    latch.countDown();
  }

  /**
   * Returns false when the timeout passes before any outcome arrives.
   */
  public final boolean awaitWithTimeout(long timeout, TimeUnit unit) throws InterruptedException {
    return latch.await(timeout, unit);
  }

  @Override
  public final void onCanceled() {
    latch.countDown();
  }

  @Override
  public final void onSuccess(Object result) {
    latch.countDown();
  }

}
