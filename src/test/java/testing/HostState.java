package testing;

import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import com.squareup.picasso.PicassoProvider;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.reach.ReachUtils;
import net.dorrilin.common.util.TempCache;

import org.robolectric.Robolectric;

/**
 * What the host keeps between tests, or lacks, set as a fresh start of the app has it: a test
 * that ends while the organizations load runs leaves that load, with its callbacks, in
 * Organization's static state, so no later load would start, and the list it keeps for a second
 * would stand for the next test's own database; FileProvider keeps the folders it shares, the last
 * test's own; the home sync is not yet done; and the platform creates the
 * libraries' content providers (Picasso's) when the app starts, which the host does not. A task
 * whose result was still on its way through the main looper when a test ended stays running for
 * good, as the Reach badge check that no other check starts beside.
 */
public final class HostState {
    private HostState() { }

    public static void fresh() throws Exception {
        // Nulling the running load lets the next test's first load start; clearing its callbacks
        // keeps the ended test's screens from being called.
        declaredField(Organization.class, "loadOrgsTask").set(null, null);
        ((Map<?, ?>) declaredField(Organization.class, "callbacks").get(null)).clear();
        // A new cache rather than a cleared one, so the kept list is gone at once.
        declaredField(Organization.class, "cache").set(null, new TempCache<>());
        declaredField(ReachUtils.class, "loadBadgeCountTask").set(null, null);
        ((Map<?, ?>) declaredField(FileProvider.class, "sCache").get(null)).clear();
        PLUtil.setIsHomeApiCalled(false);
        // Creates the provider and calls its onCreate, as the platform does at app start.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Finds only fields the class itself declares, private ones included; a renamed field throws
     * NoSuchFieldException.
     */
    private static Field declaredField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Lets the tasks a test's screens left on the app's serial executor end before the test does:
     * they wait for answers that come through the main looper, which the end of a test clears,
     * and a task left waiting would hold the executor, and every later task, for good. The last
     * turn of the looper may start another task, which is let end too.
     */
    public static void settle() throws Exception {
        // The serial executor runs one task at a time in order, so the marker task runs only after
        // those queued before it.
        Field active = declaredField(Class.forName("android.os.AsyncTask$SerialExecutor"), "mActive");
        do {
            boolean[] drained = new boolean[1];
            AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
            Main.idleUntil(() -> drained[0]);
            Main.idle();
        } while (active.get(AsyncTask.SERIAL_EXECUTOR) != null);
    }
}
