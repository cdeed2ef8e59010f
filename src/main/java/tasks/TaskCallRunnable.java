/*
 * Runs a Callable and stores its value or failure in a TaskCompletionSource, so the task completes
 * with whatever the call produced.
 */
package tasks;

import java.util.concurrent.Callable;

final class TaskCallRunnable<TResult> implements Runnable {
    final Callable<TResult> callable;
    final TaskCompletionSource<TResult> source;

    TaskCallRunnable(TaskCompletionSource<TResult> source, Callable<TResult> callable) {
        this.source = source;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            source.setResult(callable.call());
        } catch (Exception e) {
            source.setException(e);
        } catch (Throwable t) {
            source.setException(new RuntimeException(t));
        }
    }
}
