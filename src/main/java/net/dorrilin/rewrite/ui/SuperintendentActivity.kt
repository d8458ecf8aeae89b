/*
 * Shows a profile screen with a header (cover image, round profile image, name, title) and three
 * tabs (bio, updates, gallery) whose content is shown in a NavHostFragment. onCreate gets the view
 * model, finds and styles the views, then observes the LiveData returned by
 * getSuperintendentBioDetails, asking for offline data when there is no network. On SUCCESS the
 * model is stored, handed back to the view model and used to fill the header and pick which tab or
 * zero state to show. The selected tab is tracked only by the isSelected flags of the three tab
 * buttons: setTabColorSelection clears all three before one is set again. Pull to refresh observes
 * a new request with a refresh flag, and tapping the cover or profile image opens
 * GalleryDetailActivity.
 */
package net.dorrilin.rewrite.ui

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.NY19000966.schoolwires.mobile.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.imageview.ShapeableImageView
import com.innovattic.font.FontTextView

import net.dorrilin.common.PLActivity
import net.dorrilin.common.PLUtil
import net.dorrilin.rewrite.model.BioGalleryResponse
import net.dorrilin.rewrite.model.SuperintendentModel
import net.dorrilin.rewrite.util.OnlyVerticalSwipeRefreshLayout
import net.dorrilin.rewrite.util.Status
import net.dorrilin.rewrite.viewmodel.SuperintendentBioViewModel

/**
 * Registers itself as the click listener, so a single onClick handles the three tab buttons, their
 * three labels and the two header images.
 */
class SuperintendentActivity : PLActivity(), View.OnClickListener {

    private lateinit var mToolbar: View
    private lateinit var mToolbarTitle: FontTextView
    private lateinit var mToolbarBackNav: ImageView
    private lateinit var mHeaderLayout: ConstraintLayout
    private lateinit var mTabSelectionContainer: ConstraintLayout
    private lateinit var mUpdatesBtn: ImageView
    private lateinit var mUpdatesText: TextView
    private lateinit var mBioBtn: ImageView
    private lateinit var mBioText: TextView
    private lateinit var mGalleryBtn: ImageView
    private lateinit var mGalleryText: TextView

    private lateinit var mTabContainer: FragmentContainerView
    private lateinit var mAppbarLayout: AppBarLayout
    private lateinit var mCoverPicture: ImageView
    private lateinit var mProfilePicture: ShapeableImageView
    private lateinit var mGreenTick: ShapeableImageView
    private lateinit var mName: FontTextView
    private lateinit var mTitle: FontTextView

    /**
     * Nullable, but the app bar offset listener dereferences it with !!, so it must be assigned
     * before the first offset callback; initViews assigns it before adding that listener.
     */
    var mPullToRefresh: OnlyVerticalSwipeRefreshLayout? = null
    private lateinit var mProgressLayout: LinearLayout
    private lateinit var mProgressBar: ProgressBar

    private lateinit var mZeroStateContainer: LinearLayout

    private lateinit var mBioBg: ShapeableImageView
    private lateinit var mUpdatesBg: ShapeableImageView
    private lateinit var mGalleryBg: ShapeableImageView

    /**
     * Set in onCreate before initViews runs, because initToolBar reads the intent through it and
     * navigateToDetailScreen uses it as the Intent context.
     */
    var mActivity: PLActivity? = null
    lateinit var mSuperintendentViewModel: SuperintendentBioViewModel
    /**
     * Stays null until the first SUCCESS, so taps before then see every enabled flag and image URL
     * as null.
     */
    private var mSuperintendentModel: SuperintendentModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewrite_superintendent_bio_activity)
        mActivity = this@SuperintendentActivity
        // The view model must exist before initViews, because initViews starts the first request;
        // reversing these calls would throw UninitializedPropertyAccessException on the lateinit
        // property.
        initViewModel()
        initViews()
    }

    private fun initViewModel() {
        mSuperintendentViewModel =
                ViewModelProvider(this)[SuperintendentBioViewModel::class.java]
        // Called once, before initViews starts the first request through this view model.
        mSuperintendentViewModel.setDataProvider()
    }

    private fun initViews() {
        mToolbar = findViewById(R.id.toolbar)
        mToolbarTitle = findViewById(R.id.toolbar_title)
        mToolbarBackNav = findViewById(R.id.toolbar_back_arrow)

        // Runs right after the three toolbar views are found, since it sets their text, colours
        // and click handling.
        initToolBar()

        mPullToRefresh = findViewById(R.id.swipeContainer)

        mUpdatesBtn = findViewById(R.id.btnUpdates)
        mBioBtn = findViewById(R.id.btnBio)
        mGalleryBtn = findViewById(R.id.btnGallery)

        mBioText = findViewById(R.id.txtBio)
        mUpdatesText = findViewById(R.id.txtUpdates)
        mGalleryText = findViewById(R.id.txtGallery)

        mTabContainer = findViewById(R.id.tabContainer)
        mAppbarLayout = findViewById(R.id.appbarLayout)

        mBioBg = findViewById(R.id.bio_bg)
        mUpdatesBg = findViewById(R.id.updates_bg)
        mGalleryBg = findViewById(R.id.gallery_bg)


        mCoverPicture = findViewById(R.id.coverPicture)
        mProfilePicture = findViewById(R.id.profileImage)
        mGreenTick = findViewById(R.id.greenTick)
        mName = findViewById(R.id.txtName)
        mTitle = findViewById(R.id.txtTitle)
        mTabSelectionContainer = findViewById(R.id.tabSelectionContainer)


        mProgressLayout = findViewById(R.id.loading_overlay)
        mZeroStateContainer = findViewById(R.id.zeroStateContainer)
        mHeaderLayout = findViewById(R.id.header_layout)

        // Swipe refresh works only while the app bar is fully expanded: an offset of 0 enables it,
        // and any collapse (for example -40) disables it, so a downward drag expands the header
        // instead of starting a refresh.
        mAppbarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset -> mPullToRefresh!!.isEnabled = verticalOffset == 0 })
        mProgressBar = findViewById(R.id.progressBar)
        // Tints the loading spinner with the district colour; SRC_IN keeps the drawable's shape
        // and replaces its colour.
        mProgressBar.indeterminateDrawable.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(
                    this,
                    R.color.district_primary_color
                ), BlendModeCompat.SRC_IN
            )
        )

        mUpdatesBtn.setOnClickListener(this)
        mBioBtn.setOnClickListener(this)
        mGalleryBtn.setOnClickListener(this)

        mBioText.setOnClickListener(this)
        mUpdatesText.setOnClickListener(this)
        mGalleryText.setOnClickListener(this)

        mCoverPicture.setOnClickListener(this)
        mProfilePicture.setOnClickListener(this)

        // Online, the request asks for live data; offline, the user is alerted first and the
        // request is made with the offline flag true.
        if (PLUtil.isNetworkOn()) {
            setupSuperintendentObserver(false, false)
        } else {
            showInternetAlert()
            setupSuperintendentObserver(true, false)
        }

        // Set up after the first request, so the refresh listener only issues later requests.
        setupPullToRefresh()

    }


    private fun initToolBar() {
        // The title comes from the "title" extra; if it is missing, the toolbar text is set to
        // null and shows nothing.
        if (mActivity?.intent != null) {
            val bundle: Bundle? = mActivity?.intent?.extras
            val title = bundle?.getString("title")
            mToolbarTitle.text = title
        }

        // The toolbar colour is the default colour when defaults are enabled, and the district
        // colour otherwise.
        if (PLUtil.isUseDefaultsEnabled()) {
            mToolbar.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(this, R.color.toolbar_default_color))
            )
        } else {
            mToolbar.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(this, R.color.district_primary_color))
            )
        }

        val semiBoldFont: Typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Semibold.ttf")
        mToolbarTitle.typeface = semiBoldFont
        mToolbarTitle.setTextColor(
            ContextCompat.getColor(this, R.color.org_splash_text_color))
        mToolbarTitle.textSize = 17F

        mToolbarBackNav.setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.org_splash_text_color,
                null
            )
        )
        mToolbarBackNav.visibility = View.VISIBLE
        // The back arrow behaves like the system back action.
        mToolbarBackNav.setOnClickListener { onBackPressed() }
    }

    /**
     * Each call takes the LiveData returned for this request and observes it with the activity as
     * lifecycle owner. isPullToRefresh keeps the full-screen loader hidden while loading and is
     * passed on so updateProfileDetails keeps the current tab.
     */
    private fun setupSuperintendentObserver(isOfflineEnabled: Boolean, isPullToRefresh: Boolean) {
        mSuperintendentViewModel.getSuperintendentBioDetails(isOfflineEnabled)
            .observe(this) { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        Log.e("LiveStatus", "setupSuperintendentObserver Success " + resource.message)
                        showLoader(false)
                        stopRefresh()
                        // Throws a NullPointerException if a SUCCESS arrives with null data.
                        mSuperintendentModel = resource.data!!
                        val detailResponse = mSuperintendentModel!!.mBioGalleryResponse

                        // The loaded model is handed back to the view model before the header and
                        // tabs are refreshed.
                        mSuperintendentViewModel.setBioModelData(mSuperintendentModel!!)
                        updateProfileDetails(detailResponse, isPullToRefresh)
                    }
                    // On error, the loader and refresh spinner are stopped, but the header and
                    // tabs keep whatever they showed before.
                    Status.ERROR -> {
                        showLoader(false)
                        stopRefresh()
                        Log.e("LiveStatus", "setupSuperintendentObserver Error " + resource.message)
                    }
                    Status.LOADING -> {
                        // During a refresh the swipe spinner is the only indicator; calling
                        // showLoader(true) would hide the swipe layout itself.
                        if (!isPullToRefresh) showLoader(true)
                    }
                    else -> {
                    }
                }
            }
    }

    private fun stopRefresh() {
        mPullToRefresh?.isRefreshing = false
    }

    /**
     * Swaps the loading overlay and the swipe layout, so the two are never visible at the same
     * time.
     */
    private fun showLoader(isShow: Boolean) {
        if (isShow) {
            mProgressLayout.visibility = View.VISIBLE
            mPullToRefresh?.visibility = View.GONE
        } else {
            mProgressLayout.visibility = View.GONE
            mPullToRefresh?.visibility = View.VISIBLE
        }
    }

    private fun updateProfileDetails(
        mBioGalleryResponse: BioGalleryResponse?,
        isPullToRefresh: Boolean
    ) {

        val coverImageUrl = mBioGalleryResponse?.coverImage
        // The cover is loaded only for a non-empty URL; otherwise the view keeps its current
        // image. The placeholder is shown until Coil delivers the result.
        if (coverImageUrl.isNullOrEmpty().not()) {
            val context = mCoverPicture.context
            val imageLoader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(coverImageUrl)
                .target(mCoverPicture)
                .placeholder(R.drawable.rewrite_superintendent_banner_bg)
                .build()
            imageLoader.enqueue(request)
        }

        val profileImageUrl = mBioGalleryResponse?.profileImage

        if (profileImageUrl.isNullOrEmpty().not()) {
            val context = mProfilePicture.context
            val imageLoader = Coil.imageLoader(context)
            // The profile image is cropped to a circle, with its own placeholder shown while
            // loading.
            val request = ImageRequest.Builder(context)
                .data(profileImageUrl)
                .target(mProfilePicture)
                .placeholder(R.drawable.rewrite_profile_avatar_bg)
                .transformations(CircleCropTransformation())
                .build()
            imageLoader.enqueue(request)
        }

        val name = mBioGalleryResponse?.personalDetailName
        val title = mBioGalleryResponse?.personalDetailTitle

        // Name and title are hidden independently: with only a name, the name is shown and the
        // title is hidden; with neither, both are hidden.
        if (name.isNullOrEmpty() && title.isNullOrEmpty()) {
            mName.visibility = View.GONE
            mTitle.visibility = View.GONE
        } else {
            if (!name.isNullOrEmpty()) {
                mName.visibility = View.VISIBLE
                mName.text = name
            } else {

                mName.visibility = View.GONE
            }
            if (!title.isNullOrEmpty()) {
                mTitle.visibility = View.VISIBLE
                mTitle.text = title
            } else {

                mTitle.visibility = View.GONE
            }

        }

        //API provide all three is false that's why we are handling zero state
        if (mBioGalleryResponse?.isBioEnabled == false && mBioGalleryResponse?.isUpdatesEnabled == false && mBioGalleryResponse?.isGalleryEnabled == false) {
            // Reached only when all three flags are exactly false. With a null response each
            // comparison is null == false, which is false, so the tabs are shown instead.
            mTabSelectionContainer.visibility = View.GONE
            mTabContainer.visibility = View.GONE
            mZeroStateContainer.visibility = View.VISIBLE
            // The header background is light grey in the zero state and white when tabs are shown.
            mHeaderLayout.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    net.dorrilin.common.R.color.LightWhiteGray
                )
            )
        } else {
            mTabSelectionContainer.visibility = View.VISIBLE
            mTabContainer.visibility = View.VISIBLE
            mZeroStateContainer.visibility = View.GONE
            mHeaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.White))

            // On refresh the currently selected tab is kept and re-shown with the refresh flag
            // only if that tab is still enabled; otherwise the zero state is shown while the tab
            // stays highlighted. With no tab selected yet, the bio tab is shown as on a first load.
            if (isPullToRefresh && (mBioBtn.isSelected || mUpdatesBtn.isSelected || mGalleryBtn.isSelected)) {
                // A selected tab is re-shown with the refresh flag set only when its own flag is
                // true; a null flag counts as disabled here.
                if (mBioBtn.isSelected && mBioGalleryResponse?.isBioEnabled == true) {
                    toggleFragments(1, true)
                } else if (mUpdatesBtn.isSelected && mBioGalleryResponse?.isUpdatesEnabled == true) {
                    toggleFragments(2, true)
                } else if (mGalleryBtn.isSelected && mBioGalleryResponse?.isGalleryEnabled == true) {
                    toggleFragments(3, true)
                } else {
                    mTabContainer.visibility = View.GONE
                    mZeroStateContainer.visibility = View.VISIBLE
                }
            } else {
                // Default to the bio tab
                toggleFragments(1, false)
                // setTabColorSelection clears every selection and tint, so it must run before bio
                // is marked selected; reversing them would leave no tab selected. Any SUCCESS that
                // is not a refresh with a selected tab also lands here and navigates back to bio.
                setTabColorSelection()
                mBioBtn.isSelected = true
                mBioBg.setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.district_primary_color,
                        null
                    )
                )

            }
        }

    }

    /**
     * Checks the network again, so the dialog appears only if the device is still offline. The OK
     * button has no action, and touching outside does not dismiss the dialog.
     */
    private fun showInternetAlert() {
        if (!PLUtil.isNetworkOn()) {
            val alertDialog =
                com.NY19000966.schoolwires.mobile.PLUtil.getAlertDialogBuilder(this).setTitle(getString(R.string.error))
                    .setMessage(getString(net.dorrilin.common.R.string.internet_not_available))
                    .setNeutralButton(getString(R.string.ok), null).show()
            alertDialog.setCanceledOnTouchOutside(false)

            alertDialog.setOnDismissListener { alertDialog.dismiss() }
        }
    }

    private fun setupPullToRefresh() {
        // Online, each refresh observes a new request with the refresh flag set, so LOADING keeps
        // the overlay hidden and SUCCESS keeps the current tab.
        mPullToRefresh?.setOnRefreshListener {
            // Offline, a refresh starts no request, so the spinner is stopped here.
            if (PLUtil.isNetworkOn()) {
                setupSuperintendentObserver(false, true)
            } else {
                stopRefresh()
            }
        }
        // The refresh spinner uses the same district colour as the loading bar.
        mPullToRefresh?.setColorSchemeResources(R.color.district_primary_color)
    }

    /**
     * Each tab has a button and a label that share one branch, so tapping either one selects the
     * same tab.
     */
    override fun onClick(view: View?) {
        val id = view?.id

        if (id == R.id.btnBio || id == R.id.txtBio) {
            // Tapping the tab that is already selected does nothing, which avoids navigating to
            // the same destination again.
            if (mBioBtn.isSelected) {
                return
            }

            // Before the first successful load there is no model (it is set only on SUCCESS), and
            // the tab opens as for a null flag.
            val detailResponse = mSuperintendentModel?.mBioGalleryResponse
            // Only an explicit false shows the zero state. A null flag, for example before the
            // first load, opens the bio fragment.
            if (detailResponse?.isBioEnabled == false) {
                mTabContainer.visibility = View.GONE
                mZeroStateContainer.visibility = View.VISIBLE
            } else {
                mTabContainer.visibility = View.VISIBLE
                mZeroStateContainer.visibility = View.GONE
                toggleFragments(
                    1,
                    false
                )
            }
            // The tint is reset on all three tabs and then applied to the bio tab, even when the
            // zero state is shown, so the tab stays highlighted.
            setTabColorSelection()
            mBioBtn.isSelected = true
            mBioBg.setColorFilter(
                ResourcesCompat.getColor(
                    resources,
                    R.color.district_primary_color,
                    null
                )
            )

        } else if (id == R.id.btnUpdates || id == R.id.txtUpdates) {
            if (mUpdatesBtn.isSelected) {
                return
            }

            val detailResponse = mSuperintendentModel?.mBioGalleryResponse
            // Same rule as the bio tab: only isUpdatesEnabled == false shows the zero state
            // instead of the updates fragment.
            if (detailResponse?.isUpdatesEnabled == false) {
                mTabContainer.visibility = View.GONE
                mZeroStateContainer.visibility = View.VISIBLE
            } else {
                mTabContainer.visibility = View.VISIBLE
                mZeroStateContainer.visibility = View.GONE
                toggleFragments(
                    2,
                    false
                )
            }
            setTabColorSelection()
            mUpdatesBtn.isSelected = true
            mUpdatesBg.setColorFilter(
                ResourcesCompat.getColor(
                    resources,
                    R.color.district_primary_color,
                    null
                )
            )

        } else if (id == R.id.btnGallery || id == R.id.txtGallery) {
            if (mGalleryBtn.isSelected) {
                return
            }

            val detailResponse = mSuperintendentModel?.mBioGalleryResponse
            // Same rule for the gallery tab: only isGalleryEnabled == false shows the zero state.
            if (detailResponse?.isGalleryEnabled == false) {
                mTabContainer.visibility = View.GONE
                mZeroStateContainer.visibility = View.VISIBLE
            } else {
                mTabContainer.visibility = View.VISIBLE
                mZeroStateContainer.visibility = View.GONE
                toggleFragments(
                    3,
                    false
                )
            }
            setTabColorSelection()
            mGalleryBtn.isSelected = true
            mGalleryBg.setColorFilter(
                ResourcesCompat.getColor(
                    resources,
                    R.color.district_primary_color,
                    null
                )
            )

        } else if (id == R.id.coverPicture) {

            // A cover tap opens the detail screen only when a non-empty cover URL exists; before
            // the first load the model is null, so the tap does nothing.
            val detailResponse = mSuperintendentModel?.mBioGalleryResponse
            val coverImageUrl = detailResponse?.coverImage
            if (coverImageUrl.isNullOrEmpty().not()) {

                val title = detailResponse?.personalDetailName
                // A null name becomes the string "null" through toString(); navigateToDetailScreen
                // turns that back into an empty title.
                navigateToDetailScreen(coverImageUrl.toString(), title.toString())

            }

        } else if (id == R.id.profileImage) {
            val detailResponse = mSuperintendentModel?.mBioGalleryResponse
            // Same handling as the cover image, using the profile image URL and the same name as
            // the title.
            val profileImageUrl = detailResponse?.profileImage
            if (profileImageUrl.isNullOrEmpty().not()) {

                val title = detailResponse?.personalDetailName
                navigateToDetailScreen(profileImageUrl.toString(), title.toString())

            }
        }
    }

    private fun navigateToDetailScreen(url: String, title: String) {
        val detailIntent = Intent(mActivity, GalleryDetailActivity::class.java)
        // Tags the launch with its source, so the detail screen can tell this entry point apart
        // from others.
        detailIntent.putExtra("callFrom", "call_from_superintendent_home")
        detailIntent.putExtra("imageUrl", url)
        // The comparison ignores case, so a real name spelled "Null" or "NULL" would also be sent
        // as an empty title.
        if (title.equals("null", true)) {
            detailIntent.putExtra("title", "")
        } else {
            detailIntent.putExtra("title", title)
        }
        startActivity(detailIntent)
    }


    /**
     * Resets all three tab backgrounds to the unselected tint and clears every isSelected flag.
     * Callers then select and tint exactly one tab.
     */
    private fun setTabColorSelection() {
        mBioBg.setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.rewrite_superintendent_tab_color,
                null
            )
        )
        mUpdatesBg.setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.rewrite_superintendent_tab_color,
                null
            )
        )
        mGalleryBg.setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.rewrite_superintendent_tab_color,
                null
            )
        )
        mBioBtn.isSelected = false
        mUpdatesBtn.isSelected = false
        mGalleryBtn.isSelected = false
    }


    /**
     * Looks up the NavHostFragment inside tabContainer; the cast throws if that container holds no
     * NavHostFragment. Index 1 opens bio, 2 opens news as the updates tab, 3 opens gallery, and
     * any other value does nothing.
     */
    private fun toggleFragments(screenIndex: Int, isPullToRefresh: Boolean) {
        val hostFragment = supportFragmentManager.findFragmentById(R.id.tabContainer) as NavHostFragment
        val navController = hostFragment.navController

        when (screenIndex) {
            1 -> navController.navigate(R.id.fragment_bio)

            2 -> {
                // A new argument bundle is built on each call; newSuperRefresh is added only on a
                // refresh, so a normal tab switch leaves it out entirely rather than setting it to
                // false.
                val bundle = Bundle()
                bundle.putInt("mash", 3)
                bundle.putString("fromSuperintendent", "Updates")
                if (isPullToRefresh) {
                    bundle.putBoolean("newSuperRefresh", true)
                }
                navController.navigate(R.id.fragment_news, bundle)
            }

            3 -> navController.navigate(R.id.fragment_gallery)
        }
    }

}
