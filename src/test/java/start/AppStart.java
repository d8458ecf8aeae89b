/*
 * Runs the app from its launcher activity against the stub API server. Each time an activity
 * starts another one inside the app, the new activity is launched as the next screen. For each
 * screen it prints the activity's class and visible texts, adding a dialog's texts when that
 * activity owns the showing dialog. It also saves a 480 by 800 PNG of the screen to
 * target/screens.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;
import testing.Main;

/**
 * The README's start: runs the replacement API server, launches the manifest's launcher activity
 * on the Android host, follows each activity the app starts, and prints each screen reached (its
 * class and visible texts), saving a picture of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File screens = new File("target/screens");
        // mkdirs creates any missing parent folders and leaves an existing folder as it is.
        screens.mkdirs();
        try (ApiServer server = ApiServer.start()) {
            SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
            System.out.println("API server: " + server.baseUrl());

            // The launcher intent carries the component of the manifest's launcher activity.
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            int screen = 0;
            // A cap of 10 screens stops the run if the screens keep starting one another in a
            // loop.
            while (next != null && screen < 10) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the activity through create, start and resume, so it shows as a user
                // would see it.
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                // Clearing next first means that only a start observed in the polling loop below
                // leads to another screen.
                next = null;
                long until = System.currentTimeMillis() + 5000;
                // Polls every 50 ms for up to 5 seconds, idling the main looper each time so the
                // activity's loads can finish.
                while (next == null && System.currentTimeMillis() < until) {
                    Main.idle();
                    Thread.sleep(50);
                    next = shadowOf(app).getNextStartedActivity();
                }
                screen++;
                show(screen, activity, screens);
                // An intent with no component is an implicit intent, such as opening a link,
                // handled outside the app, so the walk stops there.
                if (next != null && next.getComponent() == null) {
                    System.out.println("-> leaves the app: " + next);
                    next = null;
                }
            }
        }
    }

    private static void show(int screen, Activity activity, File folder) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is drawn only when it is showing and this activity owns it. Otherwise
        // one left over from an earlier screen could be drawn.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            root = dialog.getWindow().getDecorView();
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        // The dialog's texts are added after the activity's, and only when a dialog's view was
        // chosen, so no text is listed twice.
        if (root != activity.getWindow().getDecorView()) {
            collectTexts(root, texts);
        }
        String name = activity.getClass().getName();
        System.out.println("Screen " + screen + ": " + name + " " + texts);

        // Measuring and laying out at a fixed 480 by 800 gives every picture the size of the
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, screen 3 showing a MainActivity is saved as 03-MainActivity.png.
        File file = new File(folder, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out of the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
