package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs work that the app does off the UI thread while the test keeps the main looper turning, as
 * the running app would.
 */
public final class Main {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Main() { }

    public static <T> T offMainThread(Callable<T> work) throws Exception {
        Future<T> result = worker.submit(work);
        // After 60 s the loop stops, and get waits one more second before throwing
        // TimeoutException.
        long deadline = System.currentTimeMillis() + 60000;
        while (!result.isDone() && System.currentTimeMillis() < deadline) {
            // The work may wait on a post to the main looper, so the looper is turned while it
            // runs.
            idle();
            Thread.sleep(10);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    /**
     * Turns the main looper until the condition holds. A condition that reads a list the app's
     * background threads still add to (the broadcasts sent, say) may find it changing: it is read again.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * A ConcurrentModificationException counts as not yet, so the loop turns the looper and asks
     * again.
     */
    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (ConcurrentModificationException changing) {
            return false;
        }
    }

    public static void idle() {
        // Runs the main looper's tasks that are due now, on the test's thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
