package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger2;

/**
 * Runs work off the main thread on a shared pool, and hands results back on the main thread.
 */
public class TaskRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TaskRunner() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * A task whose call() throws is logged and gets no onPostExecute.
     */
    public static <R> void execute(final BackgroundTask<R> task) {
        task.onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final R result = task.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onPostExecute(result);
                        }
                    });
                } catch (Exception e) {
                    Logger2.error("TaskRunner", "Background task failed: " + e);
                }
            }
        });
    }

    /**
     * Runs the runnable on the main thread.
     */
    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
