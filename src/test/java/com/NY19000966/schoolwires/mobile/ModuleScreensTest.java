/*
 * Opens each module screen the way a user does. The tap helper starts HomeScreen, pages through
 * its ViewPager until a tagged HomeScreenButton with the wanted label is laid out and the home
 * sync has ended, then clicks it and returns the intent it started. open checks that intent's
 * target class and starts that activity. List screens are then read through rows, titles and row,
 * which wait for the adapter, force a tall layout and collect texts. Web screens are read through
 * loaded, which waits for the WebView's last URL. Expected values come from the test server's data
 * (server.data()) or from the intents, dialogs and broadcasts the screens produce.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.NY19000966.schoolwires.mobile.bottombar.StreamActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLInfo;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.reach.ReachUtils;
import net.dorrilin.widget.HomeScreenButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.AppTest;
import testing.Main;

/**
 * Issues 11 and 12: each module screen opens from its home button, after the home sync, and
 * shows the server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: districtChosen, then the public info setting, so the home screen that
     * tap opens is the one these modules hang from.
     */
    @Before
    public void asTheAppStarts() throws Exception {
        districtChosen();
        SettingsManager.setBoolean(Setting.PublicInfoEnabled, true);
    }

    /** Opens the home screen, waits for its sync, and taps the button with the label. */
    private Intent tap(String label) throws Exception {
        // Each tap starts a new HomeScreen, so every test opens its module after its own home
        // sync.
        HomeScreen home = start(HomeScreen.class, new Intent());
        ViewPager pager = home.findViewById(R.id.pager);
        // A one-element array lets the lambda below store the button it finds, since locals
        // captured by a lambda must be effectively final.
        HomeScreenButton[] button = new HomeScreenButton[1];
        Main.idleUntil(() -> {
            // Frames come as the clock moves: the pager lays out its pages of buttons.
            for (int page = 0; button[0] == null && pager.getAdapter() != null && page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                List<HomeScreenButton> buttons = new ArrayList<>();
                collect(pager, buttons);
                // Matches on the label in each button's ButtonInfo tag, not on its visible text.
                // collect only gathers buttons that have a tag, so the cast is safe to make.
                buttons.removeIf(shown -> !label.equals(((HomeScreenButton.ButtonInfo) shown.getTag()).mLabel));
                button[0] = buttons.isEmpty() ? null : buttons.get(0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Succeeds only when a button is found and homeScreenLoading is false, so the click
            // lands after the sync instead of on buttons drawn before it.
            return button[0] != null && !home.homeScreenLoading();
        });
        button[0].performClick();
        return nextStarted();
    }

    /**
     * Depth-first walk that adds every tagged HomeScreenButton in the tree. The loop condition
     * ends at once for views that are not ViewGroups.
     */
    private static void collect(View view, List<HomeScreenButton> buttons) {
        if (view instanceof HomeScreenButton && view.getTag() != null) {
            buttons.add((HomeScreenButton) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), buttons);
        }
    }

    /** Taps the home button and starts the screen it opens, which must be of the type. */
    private <T extends Activity> T open(String label, Class<T> type) throws Exception {
        // Fails with the class name compared if the button opens a different screen, and otherwise
        // starts the expected type from that same intent.
        Intent intent = tap(label);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The list's rows once they are loaded. */
    private static RecyclerView rows(PLRecyclerViewActivity screen) throws Exception {
        // Waits for a non-empty adapter, then lays out the first RecyclerView found in the window
        // at 480 by 4000 pixels, so rows far down the list also get view holders. Each call
        // repeats the layout, so callers always see the adapter's current rows.
        Main.idleUntil(() -> screen.getAdapter() != null && screen.getAdapter().getItemCount() > 0);
        RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static List<String> titles(PLRecyclerViewActivity screen) throws Exception {
        // Empty strings are dropped from the collected texts, so equality checks such as the list
        // of business types compare only real titles.
        List<String> titles = texts(rows(screen));
        titles.removeIf(String::isEmpty);
        return titles;
    }

    /**
     * Returns the first adapter position whose laid-out row contains the title among its texts.
     * Positions without a view holder are skipped, and when nothing matches an AssertionError
     * naming the title is thrown.
     */
    private static int row(PLRecyclerViewActivity screen, String title) throws Exception {
        SimpleListAdapter adapter = (SimpleListAdapter) rows(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows(screen).findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void tapRow(PLRecyclerViewActivity screen, String title) throws Exception {
        click(rows(screen), row(screen, title));
    }

    /**
     * Waits until the window holds a WebView with a last loaded URL, then returns that URL. The
     * URL is read from the shadow, so nothing is fetched.
     */
    private static String loaded(Activity screen) throws Exception {
        Main.idleUntil(() -> find(screen.getWindow().getDecorView(), WebView.class) != null
                && shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl() != null);
        return shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void tipLineRefusesAnEmptyMessageAndSendsATipAnonymously() throws Exception {
        TipLine tipLine = open("Tip Line", TipLine.class);
        Main.idle();
        View form = tipLine.getWindow().getDecorView();
        assertTrue(texts(form).contains("If this is an emergency, call 911."));

        // Sending with the message empty must show the required-message dialog and leave the
        // server's tips array empty.
        form.findViewById(R.id.tip_line_send).performClick();
        assertEquals(app.getString(R.string.tip_line_message_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, server.data().getAsJsonArray("tips").size());

        ((EditText) form.findViewById(R.id.tip_line_message)).setText("Someone is bullying my son");
        form.findViewById(R.id.tip_line_send).performClick();
        // The tip reaches the server later, so the test idles until exactly one tip is stored
        // before reading its fields.
        Main.idleUntil(() -> server.data().getAsJsonArray("tips").size() == 1);
        JsonObject tip = server.data().getAsJsonArray("tips").get(0).getAsJsonObject();
        assertEquals("Someone is bullying my son", tip.get("message").getAsString());
        // Only the message was typed. The type, the category and anonymous as the string true are
        // what the screen must send along with it.
        assertEquals("TIPLINE", tip.get("type").getAsString());
        assertEquals("Bullying", tip.get("category").getAsString());
        assertEquals("true", tip.get("anonymous").getAsString());

        // Waits for the sent confirmation. Its positive button is what closes the tip line, so
        // finishing is checked after one more idle.
        Main.idleUntil(() -> app.getString(R.string.tip_line_sent).contentEquals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Main.idle();
        assertTrue(tipLine.isFinishing());
    }

    @Test
    public void directoryRowOpensTheOrganizationsInformation() throws Exception {
        Directory directory = open("Directory", Directory.class);
        assertTrue(titles(directory).containsAll(List.of("Riverside High School", "Maple Elementary School")));

        tapRow(directory, "Riverside High School");
        Intent intent = nextStarted();
        // The org extra is a serialized Organization, and 101 is the id the server data gives
        // Riverside High School.
        assertEquals(101, (int) ((Organization) intent.getSerializableExtra("org")).getId());
        OrganizationInfo info = start(OrganizationInfo.class, intent);
        assertTrue(titles(info).contains("555-0101"));
    }

    @Test
    public void businessTypeShowsItsBusinessesAndBackReturnsToTheTypes() throws Exception {
        BusinessTypes businesses = open("Businesses", BusinessTypes.class);
        assertEquals(List.of("Restaurants", "Tutoring"), titles(businesses));

        // Tapping a type replaces the list inside the same activity, so the test waits for River
        // Cafe in the same rows. Back then restores the types without finishing the activity.
        tapRow(businesses, "Restaurants");
        Main.idleUntil(() -> texts(rows(businesses)).contains("River Cafe"));
        assertFalse(texts(rows(businesses)).contains("Bright Minds Tutoring"));
        tapRow(businesses, "River Cafe");
        // A business row starts a screen whose org extra is the tapped Organization.
        assertEquals("River Cafe", ((Organization) nextStarted().getSerializableExtra("org")).getName());

        businesses.onBackPressed();
        assertEquals(List.of("Restaurants", "Tutoring"), titles(businesses));
        assertFalse(businesses.isFinishing());
    }

    @Test
    public void resourcesFolderOpensItsLinksAndALinkOpensInTheBrowser() throws Exception {
        Resources resources = open("Resources", Resources.class);
        assertTrue(titles(resources).containsAll(List.of("Forms", "Board policies")));

        // A folder opens another Resources activity whose list holds only that folder's links. A
        // link opens CustomLink with its address in the url extra.
        tapRow(resources, "Forms");
        Intent folder = nextStarted();
        assertEquals(Resources.class.getName(), folder.getComponent().getClassName());
        Resources forms = start(Resources.class, folder);
        assertTrue(titles(forms).containsAll(List.of("Enrollment form", "Medication form")));
        assertFalse(titles(forms).contains("Board policies"));

        tapRow(forms, "Medication form");
        Intent link = nextStarted();
        assertEquals(CustomLink.class.getName(), link.getComponent().getClassName());
        assertEquals("https://www.riverside.example/forms/medication.pdf", link.getStringExtra("url"));
    }

    @Test
    public void mediaSourceShowsItsItemsAndAVideoOpensItsAddress() throws Exception {
        Media media = open("Photos", Media.class);
        assertTrue(titles(media).containsAll(List.of("District Photos", "RHS Instagram")));

        tapRow(media, "District Photos");
        Main.idleUntil(() -> texts(rows(media)).contains("Winter concert"));
        tapRow(media, "Winter concert");
        assertEquals("https://photos.riverside.example/4012.mp4", nextStarted().getDataString());
        tapRow(media, "Science fair projects on display");
        Intent photo = nextStarted();
        assertEquals("https://photos.riverside.example/4011.jpg", photo.getDataString());
        assertEquals("image/*", photo.getType());
    }

    @Test
    public void socialMediaShowsTheSelectedFeedsPostsAndAPostOpensItsLink() throws Exception {
        SocialMedia facebook = open("Facebook", SocialMedia.class);
        List<String> posts = titles(facebook);
        assertFalse(posts.isEmpty());

        // Reads which Facebook feed the screen uses, defaulting to 0. Every server entry of that
        // feed that has a title must appear among the posts; entries without a title are skipped.
        int feedID = SettingsManager.getInteger(Setting.FacebookSelected, 0);
        for (com.google.gson.JsonElement entry : server.data().getAsJsonArray("feedEntries")) {
            JsonObject post = entry.getAsJsonObject();
            if (post.get("feedID").getAsInt() == feedID && post.has("title")) {
                assertTrue(posts.contains(post.get("title").getAsString()));
            }
        }
        // Tapping the first post must start an ACTION_VIEW intent for its link.
        click(rows(facebook), 0);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void schoolFinderListsTheOrganizationsNearestFirst() throws Exception {
        // Location permissions and an enabled GPS provider are set before the finder opens. The
        // fix simulated afterwards is what orders the list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SchoolFinder finder = open("School Finder", SchoolFinder.class);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.8327);
        here.setLongitude(-87.8300);
        shadowOf(locations).simulateLocation(here);
        List<String> names = titles(finder);
        // names.toString() is the failure message, so a wrong order prints the whole list.
        assertEquals(names.toString(), "Maple Elementary School", names.get(0));
        assertTrue(names.indexOf("Lincoln Middle School") < names.indexOf("Riverside High School"));
    }

    @Test
    public void streamButtonOpensTheActivityStream() throws Exception {
        // The Community button opens CommunityStream, whose start must in turn start
        // StreamActivity with fromMoreScreen set.
        Intent intent = tap("Community");
        start(CommunityStream.class, intent);
        Intent stream = nextStarted();
        assertEquals(StreamActivity.class.getName(), stream.getComponent().getClassName());
        assertTrue(stream.getBooleanExtra("fromMoreScreen", false));
    }

    @Test
    public void flyerOpensItsPagesAndItsRegistration() throws Exception {
        Flyers flyers = open("Flyers", Flyers.class);
        assertTrue(titles(flyers).contains("Youth soccer league"));
        assertFalse(titles(flyers).contains("Book fair"));

        tapRow(flyers, "Youth soccer league");
        FlyerDetail flyer = start(FlyerDetail.class, nextStarted());
        // The flyer's detail is expected to list 3 entries before the register menu item is tried.
        Main.idleUntil(() -> flyer.getAdapter() != null && flyer.getAdapter().getItemCount() == 3);

        shadowOf(flyer).clickMenuItem(R.id.flyer_register_item);
        assertEquals("https://soccer.riverside.example/register", nextStarted().getDataString());
    }

    @Test
    public void marketplaceItemOpensItsPageThroughTheSignOnWhenSignedIn() throws Exception {
        signIn();
        // marketplaceSource is set in the server's home screen data before opening, so the home
        // sync that tap waits for carries it.
        server.data().getAsJsonObject("homeScreen").addProperty("marketplaceSource", "riverside");
        Marketplace marketplace = open("Marketplace", Marketplace.class);
        assertTrue(titles(marketplace).contains("Lions spirit wear"));

        tapRow(marketplace, "Lions spirit wear");
        android.net.Uri page = nextStarted().getData();
        // The query is cleared only for this comparison. The item's page and the signed-in token
        // travel as the url and authorization parameters of the sign-on address.
        assertEquals(server.baseUrl() + "/marketplace/sso", page.buildUpon().clearQuery().build().toString());
        assertEquals("https://market.riverside.example/4602", page.getQueryParameter("url"));
        assertEquals("token-1", page.getQueryParameter("authorization"));
    }

    @Test
    public void cafeteriaMenuDayShowsItsFoodsAndOpensTheFullMenu() throws Exception {
        CafeteriaMenus menus = open("Menus", CafeteriaMenus.class);
        List<String> texts = titles(menus);
        assertTrue(texts.contains("Elementary Lunch") && texts.contains("Secondary Lunch"));
        assertTrue(String.join("\n", texts).contains("Chicken tenders"));

        // Walks positions until a row's texts include Beef tacos, relying on such a row existing
        // in the menu data.
        int day = 0;
        while (!texts(rows(menus).findViewHolderForAdapterPosition(day).itemView).toString().contains("Beef tacos")) {
            day++;
        }
        click(rows(menus), day);
        Intent full = nextStarted();
        assertEquals(CustomLink.class.getName(), full.getComponent().getClassName());
        // The secondary menu's day link must open in CustomLink.
        assertEquals("https://lunch.riverside.example/secondary/day-1", full.getStringExtra("url"));
    }

    @Test
    public void customButtonShowsItsPageAndAPdfWithoutAViewerGoesThroughTheDocsViewer() throws Exception {
        CustomLink page = open("Lunch Payments", CustomLink.class);
        assertEquals("https://pay.riverside.example", loaded(page));

        // A PDF from the test server is opened directly in CustomLink, which is expected to load
        // the address that getGoogleDocViewerUrl builds for it.
        String pdf = server.baseUrl() + "/flyers/4501.pdf";
        CustomLink file = start(CustomLink.class, new Intent().putExtra("url", pdf));
        Main.idleUntil(() -> CustomLink.getGoogleDocViewerUrl(pdf).equals(loaded(file)));
    }

    @Test
    public void thePageSaysSoWhenNoAppTakesAMailLinkAndOpenInHasNoAddress() throws Exception {
        CustomLink page = open("Lunch Payments", CustomLink.class);
        loaded(page);
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        String noApp = app.getString(R.string.no_app_found_for_url);

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, as on
        // a device without a mail app. The override must still return true and show the no-app
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:payments@riverside.example"));
        assertEquals(noApp, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Reset so the second check sees a new dialog. After loadData the page has no address, and
        // Open In must show the same message.
        ShadowAlertDialog.reset();
        ((WebViewFragment) page.getSupportFragmentManager().findFragmentById(R.id.custom_link_root)).loadData("<p>Payments are closed today.</p>");
        shadowOf(page).clickMenuItem(R.id.menu_open);
        assertEquals(noApp, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void openInAfterAnAppLinkOpensTheFallbackPageItShows() throws Exception {
        CustomLink page = open("Lunch Payments", CustomLink.class);
        loaded(page);
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        String fallback = "https://pay.riverside.example/app";
        // An intent link with an encoded browser_fallback_url must be taken over, and the fallback
        // loaded into the web view. Open In then opens that shown address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://pay/#Intent;scheme=riverpay;S.browser_fallback_url=" + Uri.encode(fallback) + ";end"));
        assertEquals(fallback, shadowOf(web).getLastLoadedUrl());
        shadowOf(page).clickMenuItem(R.id.menu_open);
        assertEquals(fallback, nextStarted().getDataString());
    }

    @Test
    public void reachOpensSignedInAndLeavingItUpdatesTheBadgeCount() throws Exception {
        signIn();
        ReachParentActivity reach = open("Two-Way Messages", ReachParentActivity.class);
        String page = loaded(reach);
        // The Reach page is its login address on the test server, carrying personID 1 and the
        // signed-in authorization.
        assertTrue(page, page.startsWith(server.baseUrl() + "/reach/Login?personID=1&"));
        assertTrue(page, page.contains("authorization=token-1"));

        // The callback passed to setBadgeCount sets the flag. Leaving Reach must call it, after
        // which the stored Reach badge count is 2.
        boolean[] told = new boolean[1];
        ReachUtils.setBadgeCount(() -> told[0] = true);
        leave(reach);
        Main.idleUntil(() -> told[0]);
        assertEquals(2, PLUtil.getReachBadgeCount());
    }

    @Test
    public void reachGetsNamesWithAnAmpersandOrAHashWhole() throws Exception {
        signIn();
        // A plus sign, an @, an ampersand and a hash would each break a query string unless
        // encoded. getQueryParameter decoding back to the same strings shows each value reached
        // the URL whole.
        SettingsManager.setString(Setting.LoginID, "pat+sam@riverside.example");
        SettingsManager.setString(Setting.OrgName, "Parents & Friends #1");
        Uri page = Uri.parse(loaded(open("Two-Way Messages", ReachParentActivity.class)));
        assertEquals("pat+sam@riverside.example", page.getQueryParameter("personName"));
        assertEquals("Parents & Friends #1", page.getQueryParameter("orgName"));
    }

    @Test
    public void reachsFileChooserGetsThePickedFileAndALaterResultIsLeftAlone() throws Exception {
        signIn();
        ReachParentActivity reach = open("Two-Way Messages", ReachParentActivity.class);
        loaded(reach);
        WebView page = find(reach.getWindow().getDecorView(), WebView.class);
        Fragment fragment = reach.getSupportFragmentManager().findFragmentById(R.id.module_root);
        List<Uri[]> picked = new ArrayList<>();
        // picked::add is the file chooser's callback, and the fragment's result for request code
        // 100 must hand it the picked file.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null);
        Uri file = Uri.parse("content://files/flyer.pdf");
        fragment.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get(0)[0]);

        // No chooser waits now, as when the screen was made anew while the picker was open.
        fragment.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(1, picked.size());
    }

    @Test
    public void aPopupThatReachOpensJustBeforeItIsLeftShowsNoDialogAfterwards() throws Exception {
        signIn();
        ReachParentActivity reach = open("Two-Way Messages", ReachParentActivity.class);
        loaded(reach);
        WebView page = find(reach.getWindow().getDecorView(), WebView.class);
        // The popup request gets a Message whose obj is a WebViewTransport. The screen is then
        // left and three seconds pass, and no alert dialog may have appeared.
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = page.new WebViewTransport();
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, window);
        leave(reach);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void myAccountShowsTheAccountPageAndTellsTheHomeScreensOfANewPicture() throws Exception {
        signIn();
        AccountInfo account = open("My Account", AccountInfo.class);
        assertEquals("https://riverside.schoolwires.example/m/accounts/1/", loaded(account));

        // Gives the first account a profile picture address, so leaving My Account has a new
        // picture to report.
        server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("profilePicUrl", "{api}/accounts/1/picture");
        Intent[] told = new Intent[1];
        // The receiver is registered as not exported, which runtime receivers for app broadcasts
        // need on newer Android.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = intent;
            }
        }, new android.content.IntentFilter("BROADCAST_ACCOUNT_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        leave(account);
        Main.idleUntil(() -> told[0] != null);
        // The broadcast must carry changeKey 2 and an img extra that is a non-empty file.
        assertEquals(2, told[0].getIntExtra("changeKey", 0));
        assertTrue(((File) told[0].getSerializableExtra("img")).length() > 0);
    }

    @Test
    public void academicAlertAssignmentShowsItsDetailAndMailsTheTeacher() throws Exception {
        // The assignment arrives as a JSON string extra. Each field shows as a row, the
        // description becomes the title, and the teacher's email row opens a mailto link.
        JSONObject detail = new JSONObject().put("description", "Fractions worksheet").put("studentName", "Sam Parent")
                .put("courseName", "Math 5").put("score", "7/10").put("teacherContactEmail", "teacher@riverside.example");
        AccountAssignment assignment = start(AccountAssignment.class, new Intent().putExtra("assignment", detail.toString()));
        List<String> texts = titles(assignment);
        assertTrue(texts.containsAll(List.of("Fractions worksheet", "Sam Parent", "Math 5", "7/10")));
        assertEquals("Fractions worksheet", assignment.getTitle().toString());

        tapRow(assignment, "teacher@riverside.example");
        assertEquals("mailto:teacher@riverside.example", nextStarted().getDataString());
    }

    @Test
    public void brandStampShowsTheAppsVersionAndTheDistrict() throws Exception {
        // OrgName is set directly. The home screen's info button opens PLInfo, which must show
        // that name and the app's version name.
        SettingsManager.setString(Setting.OrgName, "Riverside Unified School District");
        HomeScreen home = start(HomeScreen.class, new Intent());
        home.findViewById(R.id.pl_info).performClick();
        PLInfo info = start(PLInfo.class, nextStarted());
        List<String> texts = texts(info.getWindow().getDecorView());
        assertTrue(texts.contains("Riverside Unified School District"));
        assertTrue(String.join(" ", texts).contains(PLUtil.getVersionName()));
    }
}
