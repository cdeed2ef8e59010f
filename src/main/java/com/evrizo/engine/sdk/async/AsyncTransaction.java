package com.evrizo.engine.sdk.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * An engine request running in the background. Its completion, if any, is called on the main
 * thread once it is done, unless it was cancelled first.
 */
public class AsyncTransaction<T> extends FutureTask<AsyncResult<T>> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AsyncCompletion<T> completion;

    private AsyncTransaction(Callable<AsyncResult<T>> request, AsyncCompletion<T> completion) {
        super(request);
        this.completion = completion;
    }

    /**
     * Starts the request; completion may be null when the caller waits on the transaction itself.
     */
    public static <T> AsyncTransaction<T> start(Callable<AsyncResult<T>> request, AsyncCompletion<T> completion) {
        AsyncTransaction<T> transaction = new AsyncTransaction<>(request, completion);
        EXECUTOR.execute(transaction);
        return transaction;
    }

    /**
     * Turns a failed HTTP-style result code of the engine into its exception.
     */
    public static void checkResultCode(int code) throws Exception {
        switch (code) {
            case 200:
                return;
            case 400:
                throw new BadRequestException("bad request");
            case 401:
                throw new AuthenticationException("not authenticated");
            case 403:
                throw new AuthorizationException("not authorized");
            case 404:
                throw new NotFoundException("not found");
            default:
                throw new UnknownException("request failed with code " + code);
        }
    }

    @Override
    protected void done() {
        if (completion == null || isCancelled()) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    completion.onSuccess(get());
                } catch (java.util.concurrent.ExecutionException e) {
                    completion.onFailure(e.getCause());
                } catch (InterruptedException e) {
                    completion.onFailure(e);
                }
            }
        });
    }
}
