package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * directExecutor runs each command on the calling thread; backgroundExecutor hands it to a shared
 * worker pool.
 */
final class TaskExecutors {
  static final Executor directExecutor = new Executor() {
    @Override
    public void execute(Runnable command) {
      command.run();
    }
  };

  static final Executor backgroundExecutor = Executors.newCachedThreadPool();

  private TaskExecutors() {}
}
