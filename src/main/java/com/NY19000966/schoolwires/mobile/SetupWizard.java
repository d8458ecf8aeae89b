/*
 * A three-page, dialog-sized setup screen in which the user picks schools: a welcome page, a
 * selection page and a finish page. onCreate shows a loading overlay until Organization's load
 * callback calls organizationsLoaded, and only then reveals the pager and button bar. The
 * selection fragment reads and changes the activity's header views (search bar, search button, map
 * switch, next button) directly, and the activity forwards header clicks to it. For the map, a
 * location permission request starts location updates, a broadcast receiver takes the first fix,
 * and the fragment then shows the nearest schools and their markers. Each checked school starts a
 * load of its sources, and Next waits for every pending load before saving the selections and
 * moving to the finish page.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.permission.PermissionListener;
import net.dorrilin.common.permission.TedPermission;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.NonSwipeViewPager;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

public class SetupWizard extends PLActivity implements View.OnClickListener {

   /**
    * These indices must match the positions handled in SectionsPagerAdapter.getItem and its count
    * of 3; currentFragmentIndex and viewPager.setCurrentItem both use them.
    */
   public static final int WELCOME_FRAGMENT_PAGE_INDEX = 0;
   public static final int SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX = 1;
   public static final int FINISH_FRAGMENT_PAGE_INDEX = 2;

   /**
    * Static, so its value is the status found by the most recent onResume of any instance.
    * setPlayServicesStatus writes it, and segueToList and the fragment's setSearchBarActive read
    * it to decide whether the map switch may appear.
    */
   public static boolean hasPlayServices = false;
   public static String locationProvider = null;

   /**
    * Read in setSearchBarActive, where false keeps the map switch hidden however the search bar
    * toggles.
    */
   public static boolean mapEnabled = true;

   /**
    * Computed once, when the class loads, through the application context. setupWindow uses these
    * as the upper limits for the window size, 700 dp tall and 400 dp wide.
    */
   private static final float MAX_HEIGHT = PLUtil.dipsToPixels(PLApplication.getContext(), 700);
   private static final float MAX_WIDTH =  PLUtil.dipsToPixels(PLApplication.getContext(), 400);

   private Button nextButton;
   private Button closeButton;

   private RelativeLayout searchBar;
   private ImageButton searchButton;

   private RelativeLayout dialogActionHeader;

   private Button mapListSwitch;

   private TextView dialogTitle;
   /**
    * Page-position label whose text the segue methods set to "page x of 3"; setPagerVisibility
    * shows or hides it.
    */
   private TextView vpi;
   /**
    * Built lazily by createMapListener and set back to null by clearLocationReceiver, so null
    * means no location request is waiting for a fix.
    */
   private BroadcastReceiver mLocationReceiver;
   private BroadcastReceiver onDataLoadedReceiver;

   private NonSwipeViewPager viewPager;

   private LinearLayout loadingView;
   private LinearLayout buttonBar;

   private ImageView abPrevious;

   /**
    * Holds DEVELOPER_ERROR from onCreate until the first onResume stores the real Play Services
    * result.
    */
   private int playServicesStatus;

   /**
    * These three fields start as the instances made in onCreate, but instantiateItem repoints them
    * at the fragments the pager really shows.
    */
   private SchoolSelectFragment schoolSelectFragment;
   private FinishedFragment finishedFragment;

   private WelcomeFragment welcomeFragment;

   /**
    * Tracks which page the wizard moved to. showList reads it so that the search button appears
    * only on the selection page.
    */
   private int currentFragmentIndex = 0;
   public boolean canShowMap = false;

   /**
    * On the last page segueToFinish relabels the close button "Finish", so this one method both
    * cancels and completes the wizard.
    */
   public void exitSetupWizard(View switchButton) {
      finish();
   }

   public void expandSearch() {
      schoolSelectFragment.expandSearch();

   }

   /**
    * Returns meters from Location.distanceBetween. If either point is null it returns 0, so
    * OrgDistanceComparator treats every org as equally near when there is no current location.
    */
   public static float distanceBetween(LatLng loc1, LatLng loc2) {

      if (loc1 == null || loc2 == null) {
         return 0.0f;
      }

      float[] result = new float[1];
      Location.distanceBetween(loc1.latitude, loc1.longitude, loc2.latitude, loc2.longitude, result);
      return result[0];
   }

   public int getCurrentPage() {
      return viewPager.getCurrentItem();
   }

   public boolean getHasPlayServices() {
      return hasPlayServices;
   }

   public Button getNextButton() {
      return nextButton;
   }

   /**
    * The fragment call runs first and collapses the search, which can set the map switch and
    * search button visible. The lines after it then hide those controls and the back arrow, and
    * show the title and page label, so no search or map control is left usable while saving.
    */
   public void nextButtonClicked(View view) {
      schoolSelectFragment.onNextButtonClicked(view);
      dialogTitle.setVisibility(View.VISIBLE);
      vpi.setVisibility(View.VISIBLE);

      searchButton.setVisibility(View.INVISIBLE);
      searchBar.setVisibility(View.GONE);

      mapListSwitch.setVisibility(View.GONE);
      abPrevious.setVisibility(View.GONE);
   }

   @Override
   public void onClick(View v) {
      // One listener serves all four header buttons and dispatches on the view ID; any other ID is
      // ignored.
      switch (v.getId()) {
         case R.id.map_list_switch:
            onSwitchButtonClicked(v);
            break;
         case R.id.search_button:
            expandSearch();
            break;
         case R.id.close:
            exitSetupWizard(v);
            break;
         case R.id.next:
            nextButtonClicked(v);
            break;
         default:
            break;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A placeholder status that is not SUCCESS; hasPlayServices keeps its current value until
      // onResume calls setPlayServicesStatus.
      playServicesStatus = ConnectionResult.DEVELOPER_ERROR;
      setContentView(R.layout.setup_wizard_main);

      nextButton = findViewById(R.id.next);
      closeButton = findViewById(R.id.close);
      searchButton = findViewById(R.id.search_button);
      searchBar = findViewById(R.id.dialog_search_bar);
      mapListSwitch = findViewById(R.id.map_list_switch);
      dialogTitle = findViewById(R.id.dialog_action_bar_title);
      vpi = findViewById(R.id.vpi);
      viewPager = findViewById(R.id.pager);
      loadingView = findViewById(R.id.loading_overlay);
      buttonBar = findViewById(R.id.button_bar);
      abPrevious = findViewById(R.id.ab_previous);

      dialogActionHeader = findViewById(R.id.dialog_action_bar);
      // Assumes the header's background is a GradientDrawable, since the cast fails otherwise, and
      // tints it with the district primary color.
      GradientDrawable drawable = (GradientDrawable) dialogActionHeader.getBackground();
      drawable.setColor(ContextCompat.getColor(this, R.color.district_primary_color));

      mapListSwitch.setOnClickListener(this);
      searchButton.setOnClickListener(this);
      closeButton.setOnClickListener(this);
      nextButton.setOnClickListener(this);

      // Initial header state for page 1: no search bar, no search button, the setup title and the
      // "1 of 3" label, with the map switch hidden below.
      searchBar.setVisibility(View.GONE);

      searchButton.setVisibility(View.INVISIBLE);

      dialogTitle.setText(getString(R.string.app_setup));
      vpi.setText(getString(R.string.setup_wizard_page_1_of_3));

      mapListSwitch.setVisibility(View.GONE);

      // getItem reads the fragment fields when the pager builds its pages, so they must be
      // assigned before that happens.
      SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
      viewPager.setAdapter(adapter);

      // All three fragments are created up front so that getItem can hand back the same instance
      // for each position.
      welcomeFragment = new WelcomeFragment();

      schoolSelectFragment = new SchoolSelectFragment();

      finishedFragment = new FinishedFragment();

      // The pager and buttons stay hidden behind the overlay until organizationsLoaded runs.
      loadingView.setVisibility(View.VISIBLE);
      viewPager.setVisibility(View.GONE);
      buttonBar.setVisibility(View.GONE);

      // Load the organizations and then callback to organizationsLoaded().
      Organization.loadOrganizationsWithCompletion("SetupWizard", this);

      // Sizes and dims the activity window so it shows as a floating dialog.
      setupWindow();
   }

   @Override
   protected void onDestroy() {
      // The key must match the one passed in onCreate, so that a load finishing after destruction
      // does not call back into a dead activity.
      Organization.cancelOrgLoadedCallback("SetupWizard");
      if (onDataLoadedReceiver != null)
         unregisterReceiver(onDataLoadedReceiver);
      // Unregisters any pending location receiver and stops location updates.
      clearLocationReceiver();
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Checked on every resume, so a change to Play Services made while the activity was paused
      // is picked up.
      setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
   }

   private void setPlayServicesStatus(int playServicesStatus) {
      this.playServicesStatus = playServicesStatus;

      // Only SUCCESS counts as available; every other status, including the DEVELOPER_ERROR
      // placeholder, leaves the map unavailable.
      hasPlayServices = (this.playServicesStatus == ConnectionResult.SUCCESS);
   }

   /**
    * The fragment owns the list/map state, and the title view is passed so that it can relabel the
    * header.
    */
   public void onSwitchButtonClicked(View switchButton) {
      schoolSelectFragment.onSwitchButtonClicked(switchButton, dialogTitle);
   }

   @Override
   public void organizationsLoaded(List<Organization> orgs) {
      loadingView.setVisibility(View.GONE);
      viewPager.setVisibility(View.VISIBLE);
      buttonBar.setVisibility(View.VISIBLE);
   }

   /**
    * The view argument is not used, so the fragment's save callback can call this with null. Next
    * is hidden and close is relabeled "Finish" on the last page.
    */
   public void segueToFinish(View view) {

      // Make the page visible
      currentFragmentIndex = FINISH_FRAGMENT_PAGE_INDEX;
      viewPager.setCurrentItem(FINISH_FRAGMENT_PAGE_INDEX);

      dialogTitle.setText(getString(R.string.app_setup));
      vpi.setText(getString(R.string.setup_wizard_page_3_of_3));

      nextButton.setVisibility(View.GONE);
      closeButton.setText(R.string.finish);
   }

   /**
    * The map switch is hidden first and shown again, labeled for the map, only when Play Services
    * are available, so devices without them see only the list.
    */
   public void segueToList(View view) {
      mapListSwitch.setVisibility(View.GONE);
      // This controls which fragment is shown.
      currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
      viewPager.setCurrentItem(SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX);

      dialogTitle.setText(getString(R.string.Select));
      vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
      nextButton.setVisibility(View.VISIBLE);

      if (hasPlayServices) {
         mapListSwitch.setVisibility(View.VISIBLE);
         mapListSwitch.setText(R.string.map);
      }

      schoolSelectFragment.showList();
   }

   public void createMapListener() {
      createMapListener(null);
   }

   /**
    * v is the button to relabel "list" once the map appears, and it may be null. The receiver is
    * built only if none is pending, and it is re-registered on every call.
    */
   public void createMapListener(final View v) {
      final SchoolSelectFragment ssf = schoolSelectFragment;
      if (mLocationReceiver == null) {
         mLocationReceiver =
            LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
               @Override
               public void run(Location location) {
                  // Stored on the fragment before the main-thread post, so the map code that runs
                  // later reads this fix.
                  ssf.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                  PLUtil.executeOnMainThread(new Runnable() {
                     @Override
                     public void run() {
                        // This runnable runs only after the fragment's map is ready. Until then
                        // the header and results stay as they were.
                        ssf.showMap(new Runnable() {
                           @Override
                           public void run() {
                              currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
                              viewPager.setCurrentItem(SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX);

                              dialogTitle.setText(getString(R.string.Location));

                              vpi.setText(getString(R.string.setup_wizard_page_2_of_3));

                              nextButton.setVisibility(View.VISIBLE);

                              mapListSwitch.setText(R.string.list);

                              // Setting this flag makes the next switch press return to the list
                              // rather than request the location again.
                              ssf.mapVisible = true;

                              dialogTitle.setText(R.string.Location);

                              // v is null when the listener came from segueToMap through
                              // createMapListener(); the switch is then already visible from
                              // segueToMap.
                              if (v != null) {
                                 ((Button) v).setVisibility(View.VISIBLE);
                                 ((Button) v).setText(R.string.list);
                              }

                              // getClosestOrgs chooses by distance, and the sort afterwards
                              // reorders the chosen orgs by Organization's own ordering, so the
                              // list is not shown nearest first.
                              List<Organization> newOrgs = ssf.getClosestOrgs(ssf.currentLocation);
                              Collections.sort(newOrgs);
                              canShowMap = true;

                              // The list is refilled in place because MapListAdapter reads this
                              // same list object.
                              ssf.mapSearchResults.clear();
                              ssf.mapSearchResults.addAll(newOrgs);
                              // Markers must be rebuilt before zoomMap, because zoomMap computes
                              // its bounds from the marker positions.
                              ssf.updateMarkers();

                              ssf.zoomMap(ssf.currentLocation);
                              ssf.mapList.getAdapter().notifyDataSetChanged();
                           }
                        });

                        // Shouldn't have any more location updates coming.
                        clearLocationReceiver();
                     }
                  });

                  // Should be able to move this into the callback, but just so
                  // it gets cleaned up no matter what.
                  clearLocationReceiver();
               }
            }, null);
      }

      // Unregistering first keeps the receiver from being registered twice. On the first call it
      // is not registered yet, so the framework throws, and that is caught and only printed.
      try {
         this.unregisterReceiver(mLocationReceiver);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // RECEIVER_NOT_EXPORTED keeps the broadcast inside this app.
      ContextCompat.registerReceiver(this, mLocationReceiver, new IntentFilter(
         LocationUtil.BROADCAST_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
   }

   /**
    * Only registers the receiver and asks for permission. Updates start on grant, and the first
    * fix then opens the map through the receiver.
    */
   public void segueToMap(View switchButton) {
      createMapListener();
      mapListSwitch.setVisibility(View.VISIBLE);
      callTedLocationPermission(switchButton);
   }

   /**
    * v must not be null because its ID is read on grant. Only the find-by-location button is
    * relabeled, and a denial is only logged, so the screen stays as it was.
    */
   public void callTedLocationPermission(final View v) {

      PermissionListener permissionlistener = new PermissionListener() {
         @Override
         public void onPermissionGranted() {
            Log.d("LocationUpdate", "onPermissionGranted is called");
            if (v.getId() == R.id.find_by_my_location) {
               ((Button) v).setText(R.string.Getting_User_Location);
            }
            ToastUtil.showToast(SetupWizard.this, R.string.Getting_User_Location);
            LocationUtil.startLocationUpdates(getApplicationContext());
         }

         @Override
         public void onPermissionDenied(List<String> deniedPermissions) {
            Log.d("LocationUpdate", "onPermissionDenied is called");
         }
      };

      // Asks for both fine and coarse location; the rationale and denied texts come from string
      // resources.
      TedPermission.Builder tedBuilder = TedPermission.create()
         .setPermissionListener(permissionlistener)
         .setRationaleTitle(
            getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
         .setRationaleMessage(
            getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
         .setRationaleConfirmText(
            (getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC)))
         .setPermissions("android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION");

      tedBuilder.setDeniedMessage(
         getResources().getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE));
      tedBuilder.check();
   }

   /**
    * Safe to call again: a second call finds the field null and skips unregistering, but it still
    * asks LocationUtil to stop updates.
    */
   private void clearLocationReceiver() {
      if (mLocationReceiver != null)
         unregisterReceiver(mLocationReceiver);
      mLocationReceiver = null;
      LocationUtil.stopLocationUpdates();
   }

   /**
    * This setter and the two after it let the fragment's setSearchBarActive toggle header views it
    * holds no reference to.
    */
   public void setAbPreviousVisibility(int visibility) {
      abPrevious.setVisibility(visibility);
   }

   public void setDialogTitleVisibility(int visibility) {
      dialogTitle.setVisibility(visibility);
   }

   public void setPagerVisibility(int visibility) {
      vpi.setVisibility(visibility);
   }

   private class SectionsPagerAdapter extends FragmentPagerAdapter {

      public SectionsPagerAdapter(FragmentManager fm) {
         super(fm);
      }

      @Override
      public Fragment getItem(int position) {
         // getItem is called to instantiate the fragment for the given page.
         switch (position) {
            case WELCOME_FRAGMENT_PAGE_INDEX:
               return welcomeFragment;
            case SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX:
               return schoolSelectFragment;
            case FINISH_FRAGMENT_PAGE_INDEX:
               return finishedFragment;
            default:
               return null;
         }
      }

      /**
       * After a recreation the pager shows the fragments the system restored, not those getItem
       * returns, so the fields are pointed at the fragments it shows.
       */
      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         // The base class returns the fragment already in the FragmentManager for this position
         // when one exists, and calls getItem only otherwise.
         Fragment fragment = (Fragment) super.instantiateItem(container, position);
         if (fragment instanceof WelcomeFragment) {
            welcomeFragment = (WelcomeFragment) fragment;
         } else if (fragment instanceof SchoolSelectFragment) {
            schoolSelectFragment = (SchoolSelectFragment) fragment;
         } else if (fragment instanceof FinishedFragment) {
            finishedFragment = (FinishedFragment) fragment;
         }
         return fragment;
      }

      @Override
      public int getCount() {
         // Must stay in step with the three page index constants.
         return 3;
      }
   }

   /**
    * Final page; it only inflates a static layout, and the activity's close button finishes the
    * wizard.
    */
   public static class FinishedFragment extends Fragment {

      @Override
      public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
         return inflater.inflate(R.layout.setup_wizard_done, container, false);
      }
   }

   /**
    * First page; it shows the welcome text built from the org label.
    */
   public static class WelcomeFragment extends Fragment {

      private Button findByMapButton;

      @Override
      public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
         View rootView = inflater.inflate(R.layout.setup_wizard_welcome, container, false);

         // Guards against a null inflate result before looking up child views.
         if (rootView != null) {
            TextView textView = rootView.findViewById(R.id.frag_text);

            // Fills the to_get_started format string with the org label in lowercase.
            String welcomeText = getString(R.string.to_get_started,
               PLUtil.getOrgLabel(true).toLowerCase());

            textView.setText(welcomeText);

            findByMapButton = rootView.findViewById(R.id.find_by_my_location);
         }

         return rootView;
      }

      @Override
      public void onResume() {
         super.onResume();
      }
   }

   /**
    * Casts getActivity() to SetupWizard and uses its fields, so it works only when hosted there.
    * It owns the full org list, the checked org IDs, the search, the closest-schools map and the
    * source loads that must finish before saving.
    */
   public static class SchoolSelectFragment extends Fragment implements OnRecyclerViewItemSelectedListener,
         TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

      /**
       * The per-level limit for the map results, so there are at most six: two elementary, two
       * middle and two high.
       */
      private static final int NUM_CLOSEST_SCHOOLS = 2;

      /**
       * Every loaded org except the login org, sorted. It backs the main list and is what
       * SearchTask scans.
       */
      private List<Organization> allOrgs = new ArrayList<>();
      /**
       * Set by Next. Once it is true, the last source load to finish starts the save instead of
       * waiting.
       */
      private boolean isNextButtonClicked = false;
      /**
       * Keyed by org ID, with one entry while that org's sources are loading. An empty array means
       * nothing is pending and saving can start.
       */
      private SparseArray<PLUtil.LoadOrgSourcesAsyncTask> loadingTasks = new SparseArray<>();
      /**
       * The closest orgs chosen from the last location fix; both mapList and updateMarkers read
       * it.
       */
      private List<Organization> mapSearchResults = new ArrayList<>();
      private ListRecyclerView mapList;
      private GoogleMap map;
      /**
       * Remembers whether the map or the list was last asked for, so orgsLoaded can show the right
       * one once loading ends.
       */
      private boolean mapVisible = false;
      private SupportMapFragment mapFragment;
      /**
       * The markers now on the map; calculateBoundsForMarkers uses their positions for the camera
       * bounds.
       */
      private List<Marker> markers = new ArrayList<>();
      private TextView emptyText;
      /**
       * Written by the activity's location receiver and used to choose and frame the closest
       * schools.
       */
      private LatLng currentLocation;

      private RelativeLayout searchBar;
      private ImageButton searchButton;

      private EditText searchEditText;

      private ListRecyclerView searchResultsList;

      private ImageButton clearSearchButton;

      /**
       * Child indices used in this class: 0 loading, 1 empty message, 2 search results, 3 map, 4
       * full list.
       */
      private ViewFlipper viewFlipper;
      private LinearLayout logoButton;
      private List<Organization> orgSearchResults = new ArrayList<>();
      private TextView loadingText;
      private boolean orgsLoaded = false;
      private boolean searchBarActive = false;

      /**
       * Checked org IDs shared by all three adapters, so a check made in one list shows in the
       * others; it drives the Next button and the save.
       */
      private Set<Integer> selectedOrgIDs = new HashSet<>();

      /**
       * At most one search task and one debounce timer are kept; a new keystroke cancels both.
       */
      private SearchTask searchTask;
      private Timer searchTimer;

      /**
       * Pixel size of the high-school marker icon, read when the map is ready and 0 before that;
       * zoomMap compares it with the map size to choose padding.
       */
      private int markerWidth;
      private int markerHeight;

      private ListRecyclerView listView;
      /**
       * Kept so that onDestroyView can cancel a save still running.
       */
      private PLUtil.SelectOrgsSourcesTask selectTask;

      /**
       * Turns meter insets into degrees. For example, with the north-east corner at 60 degrees
       * latitude, a 600 m north inset adds 600 / 111319.9, about 0.0054 degrees of latitude, and a
       * 300 m east inset adds 300 / 55660, also about 0.0054 degrees of longitude.
       */
      private LatLngBounds addPaddingToBounds(LatLngBounds bounds, double northInset, double eastInset, double southInset,
                                              double westInset) {

         // Add a little extra space on the sides.
         double northMetersPerDegree = metersPerDegreeAtDegreesLatitude(
            bounds.northeast.latitude);
         double southMetersPerDegree = metersPerDegreeAtDegreesLatitude(
            bounds.southwest.latitude);

         // A degree of latitude is about 111319.9 m anywhere; the longitude scale of the north edge
         // measures the east padding and that of the south edge the west padding.
         LatLng northEast = new LatLng(
            bounds.northeast.latitude + northInset / 111319.9,
            bounds.northeast.longitude + eastInset / northMetersPerDegree);

         LatLng southWest = new LatLng(
            bounds.southwest.latitude - southInset / 111319.9,
            bounds.southwest.longitude - westInset / southMetersPerDegree);

         // LatLngBounds takes the south-west corner first and the north-east second.
         return new LatLngBounds(southWest, northEast);
      }

      /**
       * Includes the current location and every marker. With no markers the bounds shrink to that
       * single point, and zoomMap handles that case separately.
       */
      private LatLngBounds calculateBoundsForMarkers(LatLng currentLocation) {
         LatLngBounds.Builder builder = new LatLngBounds.Builder();
         Iterator markerIterator = markers.iterator();
         builder.include(currentLocation);

         while (markerIterator.hasNext()) {
            builder.include(((Marker) markerIterator.next()).getPosition());
         }

         return builder.build();
      }

      public void collapseSearch() {
         setSearchBarActive(false);
      }

      public void expandSearch() {
         setSearchBarActive(true);
      }

      /**
       * Sorts the mappable orgs nearest first, then keeps the first two of each level. For sorted
       * levels H, E, H, H, M, E, E it keeps H, E, H, M, E and skips the third H and the third E.
       * Other types are skipped, and a null type would throw from the string switch.
       */
      private List<Organization> getClosestOrgs(LatLng currentLocation) {

         List<Organization> newOrgs = new ArrayList<>();

         //get all the orgs with map locations
         List<Organization> orgs = validMapOrgs();

         // Sorts the new list from validMapOrgs, so allOrgs keeps its order.
         Collections.sort(orgs, new OrgDistanceComparator(currentLocation));

         int numElementarySchools = 0, numMiddleSchools = 0, numHighSchools = 0;
         for (Organization org : orgs) {
            // Stops early only once all three levels have two each; otherwise it scans the whole
            // list.
            if (numElementarySchools >= NUM_CLOSEST_SCHOOLS && numMiddleSchools >= NUM_CLOSEST_SCHOOLS &&
               numHighSchools >= NUM_CLOSEST_SCHOOLS) {
               break;
            }

            switch (org.getType()) {
               case "ELEMENTARY":
                  if (numElementarySchools < NUM_CLOSEST_SCHOOLS) {
                     newOrgs.add(org);
                     numElementarySchools++;
                  }
                  break;

               case "MIDDLE":
                  if (numMiddleSchools < NUM_CLOSEST_SCHOOLS) {
                     newOrgs.add(org);
                     numMiddleSchools++;
                  }
                  break;

               case "HIGH":
                  if (numHighSchools < NUM_CLOSEST_SCHOOLS) {
                     newOrgs.add(org);
                     numHighSchools++;
                  }
                  break;
               default:
                  break;
            }
         }

         return newOrgs;
      }

      /**
       * Starts at most one load per org; checking an org again while its load runs adds nothing. A
       * task keeps its entry after the org is unchecked, until it completes.
       */
      private void loadOrgSources(final Integer orgID) {
         PLUtil.LoadOrgSourcesAsyncTask existing = loadingTasks.get(orgID);
         if (existing == null) {
            PLUtil.LoadOrgSourcesAsyncTask task = PLUtil.loadOrgSources(orgID,
               EnumSet.allOf(SourceSelection.SourceType.class), new
               PLCallback<Void, Void>() {

                  @Override
                  public void onPostExecute(Void result) {

                     // Removing the entry on completion, together with the check in
                     // onNextButtonClicked, covers both orders: loads that finish before Next is
                     // pressed and loads that finish after it.
                     loadingTasks.remove(orgID);
                     if (loadingTasks.size() == 0 && isNextButtonClicked) {
                        runSelectOrgsSourcesTask();
                     }
                  }

               });
            loadingTasks.put(orgID, task);
         }
      }

      private double metersPerDegreeAtDegreesLatitude(double latitude) {
         // One degree of longitude is about 111319.9 m, scaled by cos(latitude); at 60 degrees this
         // gives about 55660 m, and at the poles it falls to 0, which would make the division
         // below unbounded.
         return 111319.9 * Math.cos(Math.toRadians(latitude));
      }

      @Override
      public void onClick(View v) {

         if (v == clearSearchButton) {
            searchEditText.setText("");
            if (searchEditText.getVisibility() == View.VISIBLE)
               collapseSearch();
         } else {
            if (v == logoButton && searchEditText.getVisibility() == View.VISIBLE) {
               collapseSearch();
            }
         }
      }

      @Override
      public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
         View rootView = inflater.inflate(R.layout.setup_wizard_map, container, false);

         viewFlipper = rootView.findViewById(R.id.setup_map_list_flipper);

         loadingText = rootView.findViewById(R.id.loadingText);

         emptyText = rootView.findViewById(android.R.id.empty);

         searchResultsList = rootView.findViewById(R.id.results_list);

         mapList = rootView.findViewById(R.id.closest_schools_list);

         listView = rootView.findViewById(R.id.setup_list);

         // Three lists with separate adapters share this fragment as their selection listener, so
         // a tap in any of them toggles the same selection.
         listView.setAdapter(new ListAdapter());
         mapList.setAdapter(new MapListAdapter());
         searchResultsList.setAdapter(new SearchResultsAdapter());

         listView.setOnItemSelectedListener(this);
         mapList.setOnItemSelectedListener(this);
         searchResultsList.setOnItemSelectedListener(this);

         // Uses the activity's header views, which exist because the activity's onCreate inflated
         // its layout before the pager attached this fragment.
         SetupWizard activity = (SetupWizard) getActivity();

         searchBar = activity.searchBar;
         searchButton = activity.searchButton;
         searchEditText = searchBar.findViewById(R.id.pl__searchbar_textview);
         clearSearchButton = searchBar.findViewById(R.id.pl__searchbar_clear_btn);
         logoButton = activity.findViewById(R.id.dialog_logo_button);
         logoButton.setOnClickListener(this);
         clearSearchButton.setOnClickListener(this);

         searchEditText.setOnEditorActionListener(this);
         searchEditText.addTextChangedListener(this);

         // The loading page stays up until the org load below calls orgsLoaded.
         showLoading(getString(R.string.Getting_User_Location));

         // A second org load with its own key, which onDestroyView cancels, separate from the
         // activity's load.
         Organization.loadOrganizationsWithCompletion("SetupWizard.SchoolSelectFragment",
            new Organization.OrganizationsLoadedCallback() {
               @Override
               public void organizationsLoaded(List<Organization> organizations) {
                  allOrgs.addAll(organizations);

                  Organization loginOrg = PLUtil.getLoginOrg();

                  // Removal relies on Organization's equality, so the login org can never be
                  // picked here.
                  if (loginOrg != null)
                     allOrgs.remove(loginOrg);

                  Collections.sort(allOrgs);
                  listView.getAdapter().notifyDataSetChanged();
                  orgsLoaded();
               }
            });

         return rootView;
      }

      @Override
      public void onDestroyView() {
         // Cancels everything that could call back into this view after it is gone: the org
         // callback, the source loads, the debounce timer, the search and the save.
         Organization.cancelOrgLoadedCallback("SetupWizard.SchoolSelectFragment");
         if (loadingTasks.size() != 0) {
            for (int i = 0; i < loadingTasks.size(); i++) {
               PLUtil.LoadOrgSourcesAsyncTask task = loadingTasks.valueAt(i);
               task.cancel(true);
            }
         }

         if (searchTimer != null)
            searchTimer.cancel();

         if (searchTask != null)
            searchTask.cancel(true);

         if (selectTask != null)
            selectTask.cancel(true);

         super.onDestroyView();
      }

      @Override
      public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
         final Integer orgID = ((SetupListViewHolder) holder).orgID;
         if (selectedOrgIDs.contains(orgID))
            selectedOrgIDs.remove(orgID);
         else {
            selectedOrgIDs.add(orgID);
            loadOrgSources(orgID);
         }

         SetupWizard activity = (SetupWizard) getActivity();
         activity.nextButton.setEnabled(!selectedOrgIDs.isEmpty());

         // Update the check indicator on the row
         parent.getAdapter().notifyItemChanged(position);
      }

      /**
       * Disabling the button keeps a second tap from starting another save. If no loads are
       * pending the save runs now; otherwise the last load's callback runs it.
       */
      public void onNextButtonClicked(View v) {

         collapseSearch();

         showLoading(getString(R.string.saving_settings));
         v.setEnabled(false);
         isNextButtonClicked = true;

         if (loadingTasks.size() == 0) {
            runSelectOrgsSourcesTask();
         }

      }

      @Override
      public boolean onEditorAction(TextView searchEditText, int actionId, KeyEvent event) {
         return true;
      }

      @Override
      public void onPause() {
         super.onPause();
      }

      /**
       * Debounces searches by 500 ms: typing "a" then "ab" quickly cancels the first timer, so one
       * search for "ab" runs. A single character shows the two-character message after the delay,
       * and empty text shows the full list at once.
       */
      public boolean onQueryTextChange(final String query) {
         final String searchTerm = query.trim();

         if (searchTimer != null) {
            searchTimer.cancel();
         }
         if (searchTask != null) {
            searchTask.cancel(true);
         }

         if (searchTerm.length() == 0) {
            showList();
         } else {
            showLoading(getString(R.string.searching));
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {

               @Override
               public void run() {
                  // TimerTask runs on the timer's own thread, so the view updates and the
                  // AsyncTask start are moved onto the UI thread.
                  getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        // Cleared once fired, so that a later cancel only affects a timer that is
                        // still pending.
                        searchTimer = null;
                        if (searchTerm.length() < 2) {
                           showEmpty(getString(R.string.Please_enter_at_least_2_characters));
                        } else {
                           // SearchTask reads the field's current text when it starts, not the
                           // searchTerm captured here.
                           searchTask = (SearchTask) new SearchTask().execute();
                        }
                     }
                  });
               }

            }, 500);
         }
         return true;
      }

      @Override
      public void onResume() {
         super.onResume();
      }

      /**
       * When the map is showing it switches back to the list right away; otherwise the map appears
       * only after permission and a location fix arrive.
       */
      public void onSwitchButtonClicked(View switchButton, View dialogTitle) {

         Button switchMap = (Button) switchButton;
         TextView title = (TextView) dialogTitle;

         if (mapVisible) {
            mapVisible = !mapVisible;
            title.setText(R.string.Select);
            switchMap.setText(R.string.map);
            showList();
         } else {
            callTedLocationPermission(switchMap);
         }
      }


      /**
       * On grant the receiver is registered before updates start, so the first fix has a listener.
       * The switch button is passed on so that it is relabeled "list".
       */
      public void callTedLocationPermission(final Button switchButton) {

         PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
               Log.d("LocationUpdate", "onPermissionGranted is called");
               ToastUtil.showToast(getActivity(), R.string.Getting_User_Location);
               ((SetupWizard) getActivity()).createMapListener(switchButton);
               LocationUtil.startLocationUpdates(getActivity());
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
               Log.d("LocationUpdate", "onPermissionDenied is called");
            }
         };

         TedPermission.Builder tedBuilder = TedPermission.create()
            .setPermissionListener(permissionlistener)
            .setRationaleTitle(
               getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
            .setRationaleMessage(getResources().getString(
               R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
            .setRationaleConfirmText(
               (getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC)))
            .setPermissions("android.permission.ACCESS_FINE_LOCATION",
               "android.permission.ACCESS_COARSE_LOCATION");

         tedBuilder.setDeniedMessage(
            getResources().getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE));
         tedBuilder.check();
      }


      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Every edit is forwarded to onQueryTextChange, including the programmatic setText("")
         // calls in this class.
         onQueryTextChange(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      /**
       * Shows whichever of map or list was last requested, since a request made before the load
       * only set mapVisible. The map is shown without a runnable, so markers and zoom are not
       * refreshed here.
       */
      private void orgsLoaded() {
         orgsLoaded = true;
         if (mapVisible)
            showMap(null);
         else
            showList();
      }

      /**
       * For each source type it starts from that type's existing selected IDs. Singleton types add
       * the checked org IDs themselves, and other types add the IDs of those orgs' sources from
       * the database. The save then runs, and its completion moves the activity to the finish
       * page.
       */
      private void runSelectOrgsSourcesTask() {
         Map<SourceSelection.SourceType, List<Integer>> selections = new HashMap<>();
         for (SourceSelection.SourceType type : SourceSelection.SourceType.values()) {
            Set<Integer> selectedIDs = type.getSelectedIDs();
            if (SourceSelection.SingletonSourceTypes.contains(type))
               selectedIDs.addAll(selectedOrgIDs);
            else
               selectedIDs.addAll(sourceIDsForOrgsSourceType(selectedOrgIDs, type));
            selections.put(type, new ArrayList<>(selectedIDs));
         }

         PLCallback<Void, Void> callback = new PLCallback<Void, Void>() {
            @Override
            public void onPostExecute(Void none) {
               ((SetupWizard) getActivity()).segueToFinish(null);
            }
         };

         selectTask = new PLUtil.SelectOrgsSourcesTask(selections, callback);
         PLUtil.executeSerialAsyncTask(selectTask);
      }

      /**
       * The search bar and the title, page label and map switch are never shown together; the map
       * switch stays hidden while mapEnabled is false or Play Services are missing.
       */
      private void setSearchBarActive(boolean isActive) {
         SetupWizard activity = (SetupWizard) getActivity();
         searchBarActive = isActive;

         // The keyboard is shown or hidden to match the search state.
         PLUtil.setSoftKeyboardVisible(searchEditText, searchBarActive);
         int switchVis = isActive ? View.GONE : View.VISIBLE;
         int searchVis = isActive ? View.VISIBLE : View.GONE;
         int backVis = isActive ? View.VISIBLE : View.GONE;

         // The switch follows the search state only when mapEnabled and hasPlayServices are both
         // true; otherwise it stays gone.
         activity.mapListSwitch.setVisibility(mapEnabled && hasPlayServices ? switchVis : View.GONE);
         searchButton.setVisibility(switchVis);
         activity.setDialogTitleVisibility(switchVis);
         activity.setPagerVisibility(switchVis);
         activity.setAbPreviousVisibility(backVis);
         searchBar.setVisibility(searchVis);

         if (isActive) {
            searchEditText.requestFocus();
         } else {
            // Clearing the text goes through onTextChanged to onQueryTextChange, which handles it
            // like an empty query.
            searchEditText.setText("");
            searchEditText.clearFocus();
         }
      }

      /**
       * A null message keeps the text shown last time.
       */
      public void showEmpty(CharSequence msg) {
         if (msg != null) {
            emptyText.setText(msg);
         }
         viewFlipper.setDisplayedChild(1);
      }

      /**
       * mapVisible is reset even before orgs load, so that orgsLoaded later shows the list. The
       * search button comes back only on the selection page and only when the search bar is not
       * open.
       */
      public void showList() {
         mapVisible = false;
         if (!orgsLoaded) {
            return;
         }
         viewFlipper.setDisplayedChild(4);
         listView.getAdapter().notifyDataSetChanged();

         SetupWizard activity = (SetupWizard) getActivity();
         if (activity.currentFragmentIndex == SetupWizard.SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX && !searchBarActive) {
            searchButton.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
         }
      }

      public void showLoading(CharSequence msg) {
         if (msg != null) {
            loadingText.setText(msg);
         }
         viewFlipper.setDisplayedChild(0);
      }

      /**
       * Before orgs load, only the flag is recorded and the runnable is not kept. Otherwise the
       * runnable runs only once a non-null map is ready.
       */
      public void showMap(final Runnable onMapReadyRunnable) {
         mapVisible = true;
         if (!orgsLoaded) {
            return;
         }
         viewFlipper.setDisplayedChild(3);
         mapList.getAdapter().notifyDataSetChanged();
         searchButton.setVisibility(View.INVISIBLE);
         searchBar.setVisibility(View.GONE);

         // The map fragment is looked up in the child FragmentManager once and then cached.
         if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getChildFragmentManager()
               .findFragmentById(R.id.setup_map);
         }

         if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
               @Override
               public void onMapReady(GoogleMap googleMap) {
                  if (googleMap != null) {
                     map = googleMap;
                     map.setMyLocationEnabled(true);
                     UiSettings settings = map.getUiSettings();

                     settings.setMyLocationButtonEnabled(false);
                     settings.setRotateGesturesEnabled(false);
                     settings.setTiltGesturesEnabled(false);
                     settings.setZoomControlsEnabled(false);

                     // The high-school icon's intrinsic size stands for every marker in zoomMap's
                     // padding choice.
                     Drawable drawable = getResources().getDrawable(R.drawable.ic_locmark_highschool);
                     if (drawable != null) {
                        markerWidth = drawable.getIntrinsicWidth();
                        markerHeight = drawable.getIntrinsicHeight();
                     }

                     // Runs after map and the marker size are set, so that updateMarkers has a map
                     // and zoomMap has real sizes.
                     if (onMapReadyRunnable != null) {
                        onMapReadyRunnable.run();
                     }
                  }
               }
            });
         }
      }

      public void showSearchResults() {
         searchResultsList.getAdapter().notifyDataSetChanged();
         viewFlipper.setDisplayedChild(2);
      }

      /**
       * Chooses the database query for the type. NEWS and SPORTS call the same feed query with
       * different first arguments, and CALENDAR and CAFETERIA call the same calendar query with a
       * different last flag.
       */
      private Set<Integer> sourceIDsForOrgsSourceType(Set<Integer> orgIDs, SourceSelection.SourceType type) {
         Set<Integer> sourceIDs = new HashSet<>();
         List<?> sources = null;
         switch (type) {
            case NEWS:
               sources = DatabaseUtil.getFeedsInMash(1, orgIDs);
               break;
            case SPORTS:
               sources = DatabaseUtil.getFeedsInMash(2, orgIDs);
               break;
            case CALENDAR:
               sources = DatabaseUtil.getCalendars(true, orgIDs, false);
               break;
            case CAFETERIA:
               sources = DatabaseUtil.getCalendars(true, orgIDs, true);
               break;
            case MEDIA:
               sources = DatabaseUtil.getMediaSources(orgIDs);
               break;
            case MENUS:
               sources = DatabaseUtil.getCafeteriaMenus(orgIDs);
               break;
            default:
               throw new IllegalArgumentException("Unexpected source type");
         }
         // Each source must be a BasicInfo for the cast. The set merges duplicate IDs.
         for (Object source : sources) {
            sourceIDs.add(((BasicInfo) source).getId());
         }
         return sourceIDs;
      }

      /**
       * Requires map to be set by onMapReady. Orgs without a location get no marker, so markers
       * can be shorter than mapSearchResults; a type not listed gets the blank red icon.
       */
      private void updateMarkers() {
         map.clear();
         markers.clear();

         for (Organization mapOrg : mapSearchResults) {
            int resourceID = R.drawable.ic_locmark_blank_red;
            switch (mapOrg.getType()) {
               case "ELEMENTARY":
                  resourceID = R.drawable.ic_locmark_elementary;
                  break;
               case "MIDDLE":
                  resourceID = R.drawable.ic_locmark_middleschool;
                  break;
               case "HIGH":
                  resourceID = R.drawable.ic_locmark_highschool;
                  break;
               default:
                  break;
            }

            if (mapOrg.getLocation() != null) {
               Location locationObject = mapOrg.getLocation();
               double lat = locationObject.getLatitude();
               double lng = locationObject.getLongitude();

               LatLng location = new LatLng(lat, lng);
               MarkerOptions marker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource
                  (resourceID))
                  .title(mapOrg.getName())
                  .snippet(mapOrg.getAddressLine1()).position(location);

               Marker m = map.addMarker(marker);
               markers.add(m);
            }
         }
      }

      /**
       * Keeps orgs whose coordinates are within range and drops the exact point (0, 0). For
       * example, (0, 10) is kept, while (0, 0) and (91, 10) are dropped.
       */
      private List<Organization> validMapOrgs() {
         List<Organization> orgs = new ArrayList<>();

         for (Organization org : allOrgs) {

            if (org.getLocation() != null) {
               double latitude = org.getLocation().getLatitude();
               double longitude = org.getLocation().getLongitude();

               if (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180 &&
                  !(latitude == 0 && longitude == 0)) {
                  orgs.add(org);
               }
            }
         }

         return orgs;
      }

      /**
       * Uses the map view's measured size, or 1 by 1 px when it has no view. With no markers the
       * bounds are a single point, so the camera centers on the current location at zoom 15.
       */
      private void zoomMap(LatLng currentLocation) {
         int width = 1;
         int height = 1;
         View mapView = mapFragment.getView();

         if (mapView != null) {
            width = mapView.getMeasuredWidth();
            height = mapView.getMeasuredHeight();
         }

         CameraUpdate cu;

         LatLngBounds bounds = calculateBoundsForMarkers(currentLocation);

         if (markers.isEmpty()) {
            cu = CameraUpdateFactory
               .newLatLngZoom(bounds.northeast, 15f);
         } else {

            // Larger markers relative to the map view get more padding.
            float markerWidthRatio = (float) markerWidth / width;
            float markerHeightRatio = (float) markerHeight / height;
            double northeastInset = 600f;
            if (markerHeightRatio > 0.06f) {
               northeastInset = 1000;
            }

            double eastInset = 300f;
            double westInset = eastInset;
            if (markerWidthRatio > 0.06f) {
               eastInset = 400f;
               westInset = 400;
            }

            // Padding is already added in degrees, so the pixel padding argument is 0.
            cu = CameraUpdateFactory.newLatLngBounds(
               addPaddingToBounds(
                  bounds,
                  northeastInset,
                  eastInset,
                  500f,
                  westInset),
               width,
               height, 0);
         }

         // Animates over 1500 ms, with no completion callback.
         map.animateCamera(cu, 1500, null);
      }

      class SearchTask extends AsyncTask<Void, Void, List<Organization>> {
         private String query;

         @Override
         protected void onPreExecute() {
            // The search text is read on the UI thread when the task starts, not when it was
            // scheduled, so it uses the latest text.
            Editable text = searchEditText.getText();
            query = text != null ? text.toString().toLowerCase().trim() : null;
         }

         /**
          * Matches case-insensitively by substring against the lowercased query, so "oak" matches
          * both "Oak Park Elementary" and "North Oak Middle". A null query returns an empty list.
          */
         @Override
         protected List<Organization> doInBackground(Void... params) {
            List<Organization> newOrgs = new ArrayList<>();
            if (query != null) {
               for (Organization org : allOrgs) {
                  if (org.getName().toLowerCase().contains(query)) {
                     newOrgs.add(org);
                  }
               }
            }
            return newOrgs;
         }

         @Override
         protected void onPostExecute(List<Organization> newOrgs) {
            // Cleared first, so that a later cancel does not target a finished task.
            searchTask = null;
            // An empty result shows "No results" and leaves orgSearchResults unchanged, because
            // the results page is not shown.
            if (newOrgs.isEmpty()) {
               showEmpty(getString(R.string.No_results));
            } else {
               orgSearchResults.clear();
               orgSearchResults.addAll(newOrgs);
               Collections.sort(orgSearchResults);
               showSearchResults();
            }
         }
      }

      /**
       * Orders orgs nearest first from the given location. Both orgs must have non-null locations,
       * which validMapOrgs ensures for its callers.
       */
      class OrgDistanceComparator implements Comparator<Organization> {

         private LatLng location;

         public OrgDistanceComparator(LatLng location) {
            this.location = location;
         }

         @Override
         public int compare(Organization o1, Organization o2) {
            LatLng o1l = new LatLng(o1.getLocation().getLatitude(), o1.getLocation()
               .getLongitude());
            float d1 = distanceBetween(location, o1l);

            LatLng o2l = new LatLng(o2.getLocation().getLatitude(), o2.getLocation()
               .getLongitude());
            float d2 = distanceBetween(location, o2l);

            if (d1 < d2)
               return -1;
            else if (d2 < d1)
               return 1;
            return 0;
         }
      }

      /**
       * Remembers the bound org's ID so that onItemSelected knows which org was tapped. The check
       * mark comes from selectedOrgIDs each time the row is bound.
       */
      class SetupListViewHolder extends RecyclerView.ViewHolder {
         private Integer orgID;
         private CheckedTextView checkedTextView;

         public SetupListViewHolder(View itemView) {
            super(itemView);
            checkedTextView = (CheckedTextView) itemView;
         }

         public void setOrganization(Organization org) {
            orgID = org.getId();
            checkedTextView.setText(org.getName());
            checkedTextView.setChecked(selectedOrgIDs.contains(orgID));
         }
      }

      /**
       * Reads orgSearchResults directly, so changes to that list show only after
       * notifyDataSetChanged.
       */
      class SearchResultsAdapter extends RecyclerView.Adapter<SetupListViewHolder> {

         @Override
         public int getItemCount() {
            return orgSearchResults.size();
         }

         @Override
         public void onBindViewHolder(SetupListViewHolder holder, int index) {
            Organization org = orgSearchResults.get(index);
            holder.setOrganization(org);
         }

         @Override
         public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckedTextView root = (CheckedTextView) LayoutInflater.from(parent.getContext())
               .inflate(R.layout.new_list_row_checkable_right, parent, false);
            return new SetupListViewHolder(root);
         }
      }

      /**
       * Reads mapSearchResults directly; createMapListener refills it and then notifies this
       * adapter.
       */
      class MapListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {

         @Override
         public int getItemCount() {
            return mapSearchResults.size();
         }

         @Override
         public void onBindViewHolder(SetupListViewHolder holder, int index) {
            Organization org = mapSearchResults.get(index);
            holder.setOrganization(org);
         }

         @Override
         public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckedTextView root = (CheckedTextView) LayoutInflater.from(parent.getContext())
               .inflate(R.layout.new_list_row_checkable_right, parent, false);
            return new SetupListViewHolder(root);
         }
      }

      /**
       * Reads allOrgs directly; the org load callback notifies it after adding and sorting.
       */
      class ListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {

         @Override
         public int getItemCount() {
            return allOrgs.size();
         }

         @Override
         public void onBindViewHolder(SetupListViewHolder holder, int index) {
            Organization org = allOrgs.get(index);
            holder.setOrganization(org);
         }

         @Override
         public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckedTextView root = (CheckedTextView) LayoutInflater.from(parent.getContext())
               .inflate(R.layout.new_list_row_checkable_right, parent, false);
            return new SetupListViewHolder(root);
         }

      }
   }

   /**
    * Fits the window to the screen minus margins, capped at the maximum size. Where 60 dp is 120
    * px and MAX_WIDTH is 800 px, a 1080 px wide screen leaves 960 px, which is more than 800, so
    * the width becomes 800.
    */
   private void setupWindow() {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      // 0.75 sets how strongly the content behind the window is darkened.
      lp.dimAmount = 0.75f;
      getWindow().setAttributes(lp);

      Point screenSize = PLUtil.getScreenSize();

      float width = screenSize.x;
      float height = screenSize.y;

      float margin = PLUtil.dipsToPixels(this, 60);
      float available = width - margin;
      if (available > MAX_WIDTH) {
         width = (int) MAX_WIDTH; // expand/contract as necessary to max dimension
      } else {
         width = available;
      }

      // The vertical margin is 120 dp, twice the 60 dp used for the width.
      margin = PLUtil.dipsToPixels(this, 120);
      available = height - margin;
      if (available > MAX_HEIGHT) {
         height = (int) MAX_HEIGHT; // expand/contract as necessary to max dimension
      } else {
         height = available;
      }

      getWindow().setLayout((int) width, (int) height);

      // Touching outside the window does not close it, so the wizard ends only through its own
      // buttons.
      setFinishOnTouchOutside(false);
   }

   // Handle onRequestPermissionResult function
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Forwards the results to the PermissionUtil singleton; requestCode is not used.
      PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
   }
}
