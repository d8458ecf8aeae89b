/*
 * Turns an asynchronous Volley callback into a blocking result. onResponse or onErrorResponse
 * stores the outcome and opens a one-shot latch. get, the timed get and getOrNull wait on that
 * latch, then read the stored outcome. A stored error is rethrown as ExecutionException, and the
 * parent's error dialog is still scheduled after waiters are released.
 */
package net.dorrilin.common.util;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.PLLog;

/**
 * A listener that a worker thread waits on for the request's answer.
 */
public class VolleyFuture<T> extends VolleyListener<T> {
    /**
     * With a count of one, the first callback releases every waiter, and later countDown calls
     * have no effect.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private VolleyError error;

    public VolleyFuture() {
        this(null);
    }

    public VolleyFuture(Context context) {
        super(context);
    }

    @Override
    public void onResponse(T response) {
        result = response;
        done.countDown();
    }

    @Override
    public void onErrorResponse(VolleyError err) {
        error = err;
        done.countDown();
        super.onErrorResponse(err);
    }

    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time runs out before any callback, and that case becomes a
        // TimeoutException.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    /** The answer, or null when the request failed or was interrupted. */
    public T getOrNull() {
        try {
            return get();
        } catch (InterruptedException | ExecutionException e) {
            PLLog.error("Request failed", e);
            return null;
        }
    }

    private T result() throws ExecutionException {
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
