package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.NY19000966.schoolwires.mobile.Api;
import com.NY19000966.schoolwires.mobile.ChooseDistrict;
import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;

/**
 * A test of screens against the replacement server: starts them as the app does and ends them all
 * afterwards, which cancels their loads, so that none waits on into the next test.
 */
public abstract class AppTest {
    protected ApiServer server;
    /**
     * Newest first, so that screens end in the reverse order they started.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        HostState.fresh();
        server = ApiServer.start();
        SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
        // The setup wizard that a district's first home sync offers once counts as offered, so that
        // it does not start in the midst of another job's test; its own test clears this.
        SettingsManager.setBoolean(Setting.SetupWizardShown, true);
    }

    @After
    public void endScreens() throws Exception {
        for (ActivityController<?> screen : started) {
            screen.pause().stop().destroy();
        }
        // Runs before the server closes, so that loads the ended screens left behind do not meet a
        // closed server.
        HostState.settle();
        server.close();
    }

    /** As the first start leaves the app: the privacy policy agreed and the demo district chosen. */
    protected static void districtChosen() {
        PLUtil.setPrivacyPolicyAcceptStatus(true);
        PLUtil.setVirtualHost("riverside.schoolwires.example");
    }

    /** Signed in as the server's first account, as a good login leaves the app. */
    protected void signIn() {
        // The sessions map token-1 to account 1.
        server.data().getAsJsonObject("sessions").addProperty("token-1", 1);
        PLUtil.setAuthToken("token-1");
    }

    /** Pulls the list down as a swipe does: the spinner shows and the refresh listener runs. */
    protected static SwipeRefreshLayout pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing(true) does not call the refresh listener, so the private listener is
        // fetched and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass makes the intent explicit, so callers' intents need no component.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type));
        started.add(0, screen);
        return screen.setup().get();
    }

    /** Picks the first district (public info, login not forced) and opens the home screen it starts. */
    protected BottomBarActivity openHome() throws Exception {
        ChooseDistrict choice = start(ChooseDistrict.class, new Intent());
        RecyclerView districts = choice.findViewById(android.R.id.list);
        Main.idleUntil(() -> districts.getAdapter() != null && districts.getChildCount() > 0);
        districts.getChildAt(0).performClick();
        // Tapping the first row starts the home screen, and its intent starts it here.
        return start(BottomBarActivity.class, nextStarted());
    }

    /** Leaves the screen as its back button does: it finishes and is paused, stopped and destroyed. */
    protected void leave(Activity screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) {
                // Finishing comes first, so that isFinishing is true during pause, stop and
                // destroy.
                screen.finish();
                controller.pause().stop().destroy();
                started.remove(controller);
                // Returning right after the removal keeps the loop from going on over the changed
                // list.
                return;
            }
        }
    }

    /** Recreates the screen as a configuration change (a rotation) does, and gives the new instance. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) {
                // The controller stays in the list and from here on gives the new instance.
                return (T) controller.recreate().get();
            }
        }
        // Only screens opened through start can be recreated.
        throw new IllegalArgumentException("not started here");
    }

    /** The home screen's answer, which the home sync stores. */
    protected static JSONObject home() throws Exception {
        // Runs off the main thread and waits there for the answer.
        return Main.offMainThread(() -> Api.HomeScreenInfoGet(new VolleyFuture<>()).get());
    }

    /** The intent a module button of this type gives. */
    protected static Intent button(String title, String type) {
        return new Intent().putExtra("title", title).putExtra("type", type).putExtra("badgeCount", 0);
    }

    protected static Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // Runs the looper until some activity has started. That start is taken out of the record.
        Main.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next activity started whose class is the one given. */
    protected static Intent started(Class<?> type) throws Exception {
        Intent[] next = new Intent[1];
        Main.idleUntil(() -> {
            Intent intent;
            // Starts of other classes, and those with no component, are taken out and dropped
            // until one matches.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Taps the list's row at the position, scrolled into view. */
    protected static void click(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The layout binds the row scrolled to. Without it, no holder is found for the position.
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The page the pager shows. */
    protected static View shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page shown is the child whose left edge is at the pager's scroll position.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself when it matches, otherwise the first match below it,
        // otherwise null.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** The texts of the text views under the view, shown or not. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden and empty text views are included too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
