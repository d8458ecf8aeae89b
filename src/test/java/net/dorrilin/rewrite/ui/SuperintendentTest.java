/*
 * Tests the superintendent page against the stub server that AppTest starts. The page opens on the
 * bio tab, and the Updates and Gallery buttons swap the content of tabContainer. The tests cover
 * failed first loads, pull to refresh while offline, and taps on gallery or highlight items made
 * while their adapter is refreshing. Each wait uses Main.idleUntil with a condition on the views,
 * and gallery images open GalleryDetailActivity.
 */
package net.dorrilin.rewrite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.NY19000966.schoolwires.mobile.R;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;
import testing.Main;

/** The superintendent page as the More tab's SUPERCORNER button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SuperintendentTest extends AppTest {
    @Test
    public void thePageShowsTheBioTheUpdatesAndTheGalleryWhoseImageOpensItsDetail() throws Exception {
        SuperintendentActivity page = start(SuperintendentActivity.class, new Intent().putExtra("title", "Superintendent"));
        // Calling toString on the list lets the check match a substring of any text, not only a
        // whole text.
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).toString().contains("Dr. Lee has led Riverside schools"));
        assertTrue(texts(page.getWindow().getDecorView()).contains("Dr. Morgan Lee"));

        page.findViewById(R.id.btnUpdates).performClick();
        // Here the check is on the list itself, so one text view must read exactly "Updates".
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).contains("Updates"));

        page.findViewById(R.id.btnGallery).performClick();
        // A one-element array lets the lambda keep the RecyclerView it found.
        RecyclerView[] gallery = new RecyclerView[1];
        Main.idleUntil(() -> (gallery[0] = page.findViewById(R.id.rvGallery)) != null && gallery[0].getAdapter() != null);
        // The server's gallery data holds two items.
        assertEquals(2, gallery[0].getAdapter().getItemCount());
        click(gallery[0], 0);

        // The intent that the tapped image started is then launched, so the detail screen's
        // content can be checked.
        GalleryDetailActivity detail = start(GalleryDetailActivity.class, nextStarted());
        // The description shows the title and its caption on separate lines.
        assertTrue(texts(detail.findViewById(R.id.galleryDescription)).get(0).contains("Graduation\nClass of 2024"));
    }

    @Test
    public void aPageWithoutHighlightsHidesThatSection() throws Exception {
        // Removing highlightMedia before the page opens gives it an answer without highlights.
        server.data().getAsJsonObject("superintendent").remove("highlightMedia");
        SuperintendentActivity page = start(SuperintendentActivity.class, new Intent().putExtra("title", "Superintendent"));
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).toString().contains("Dr. Lee has led Riverside schools"));
        assertEquals(View.GONE, page.findViewById(R.id.sectionHighlights).getVisibility());
    }

    @Test
    public void anUpdatesTapWhileTheBioLoadsOpensTheUpdates() throws Exception {
        SuperintendentActivity page = start(SuperintendentActivity.class, new Intent().putExtra("title", "Superintendent"));
        // The bio tab is shown; its own load is still on its way.
        Main.idleUntil(() -> page.findViewById(R.id.txtBioContent) != null);
        page.findViewById(R.id.btnUpdates).performClick();
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).contains("Updates"));
    }

    /** Opens the page while the server fails to answer its first load, then lets it answer again. */
    private SuperintendentActivity openAfterAFailedLoad() throws Exception {
        // remove returns the answer it took out, so the same answer can be put back after the
        // failed load.
        JsonElement answer = server.data().remove("superintendent");
        SuperintendentActivity page = start(SuperintendentActivity.class, new Intent().putExtra("title", "Superintendent"));
        // The loading overlay going away marks the end of the failed first load.
        Main.idleUntil(() -> page.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        // With the answer back in place, the next load can succeed.
        server.data().add("superintendent", answer);
        return page;
    }

    @Test
    public void aTabTapAfterAFailedFirstLoadOpensTheTab() throws Exception {
        SuperintendentActivity page = openAfterAFailedLoad();
        page.findViewById(R.id.btnUpdates).performClick();
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).contains("Updates"));
    }

    @Test
    public void aPullToRefreshAfterAFailedFirstLoadShowsTheBio() throws Exception {
        SuperintendentActivity page = openAfterAFailedLoad();
        SwipeRefreshLayout swipe = pullToRefresh(page.findViewById(R.id.swipeContainer));
        Main.idleUntil(() -> !swipe.isRefreshing());
        // A successful refresh shows the tab container, even though the first load had failed.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tabContainer).getVisibility());
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).toString().contains("Dr. Lee has led Riverside schools"));
    }

    @Test
    public void aPullToRefreshOfflineStopsTheSpinner() throws Exception {
        SuperintendentActivity page = start(SuperintendentActivity.class, new Intent().putExtra("title", "Superintendent"));
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).toString().contains("Dr. Lee has led Riverside schools"));
        // With no active network info, the app sees the device as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = pullToRefresh(page.findViewById(R.id.swipeContainer));
        Main.idle();
        // The spinner stops within one idle, without waiting for any server answer.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aHighlightTappedAsTheCarouselRefreshesIsIgnoredAndATapAfterOpensIt() throws Exception {
        SuperintendentActivity page = start(SuperintendentActivity.class, new Intent().putExtra("title", "Superintendent"));
        RecyclerView[] carousel = new RecyclerView[1];
        Main.idleUntil(() -> page.findViewById(R.id.highlightsViewPager) != null
                && (carousel[0] = (RecyclerView) ((ViewGroup) page.findViewById(R.id.highlightsViewPager)).getChildAt(0)).getChildCount() > 0);
        View first = carousel[0].getChildAt(0);
        // notifyDataSetChanged leaves the existing item views with stale positions. A click on one
        // of them is expected to start nothing.
        carousel[0].getAdapter().notifyDataSetChanged();
        first.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // click scrolls and lays the list out again, so it taps a fresh view holder. That tap
        // opens the detail screen.
        click(carousel[0], 0);
        assertEquals(GalleryDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aGalleryImageTappedAsTheGalleryRefreshesIsIgnored() throws Exception {
        SuperintendentActivity page = start(SuperintendentActivity.class, new Intent().putExtra("title", "Superintendent"));
        Main.idleUntil(() -> texts(page.findViewById(R.id.tabContainer)).toString().contains("Dr. Lee has led Riverside schools"));
        page.findViewById(R.id.btnGallery).performClick();
        RecyclerView[] gallery = new RecyclerView[1];
        Main.idleUntil(() -> (gallery[0] = page.findViewById(R.id.rvGallery)) != null && gallery[0].getAdapter() != null);
        // Laying out at 480 by 800 creates the view holders, so the first one can be fetched.
        gallery[0].layout(0, 0, 480, 800);
        View first = gallery[0].findViewHolderForAdapterPosition(0).itemView;
        gallery[0].getAdapter().notifyDataSetChanged();
        first.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
