package tasks;

import java.util.concurrent.Callable;

/**
 * Work handed to TaskRunner.execute: onPreExecute runs on the calling thread, call() on a worker
 * thread, and onPostExecute with call()'s result on the main thread. onPostExecute passes the
 * result on to onResult.
 */
public abstract class BackgroundTask<R> implements Callable<R> {

    public void onPreExecute() {
    }

    public void onPostExecute(R result) {
        onResult(result);
    }

    public void onResult(R result) {
    }
}
