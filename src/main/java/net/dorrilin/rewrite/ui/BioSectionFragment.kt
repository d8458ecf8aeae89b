/*
 * Shows a superintendent's biography, a carousel of highlight media, a message with a round
 * profile photo and a row of social-link buttons, all filled from one view-model response.
 * onAttach keeps the host activity, onCreateView inflates the layout and binds every view through
 * initViews, and onViewCreated starts observing the activity's view model only when the network is
 * on. Each SUCCESS result replaces mBioResponse and runs the four section setup methods, each of
 * which hides its section when its data is empty. Clicks on social buttons read URLs that
 * setupFollowOnSection stores in mFollowOnList, while highlight clicks open a detail activity or
 * the browser.
 */
package net.dorrilin.rewrite.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.NY19000966.schoolwires.mobile.R
import com.google.android.material.imageview.ShapeableImageView
import com.innovattic.font.FontTextView
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import net.dorrilin.common.PLLog
import net.dorrilin.common.PLUtil
import net.dorrilin.rewrite.adapter.CarouselRVAdapter
import net.dorrilin.rewrite.model.BioGalleryResponse
import net.dorrilin.rewrite.model.HighlightMediaItem
import net.dorrilin.rewrite.util.DeviceUtil
import net.dorrilin.rewrite.util.Status
import net.dorrilin.rewrite.util.setResizableText

/**
 * Acts as the click listener for all five social buttons, which onClick tells apart by view id.
 */
class BioSectionFragment : Fragment(), View.OnClickListener {

    lateinit var mView: View
    /**
     * Null until onAttach, and stays null when the host is not a SuperintendentActivity;
     * setupBioSectionObserver dereferences it with !!.
     */
    var mActivity: SuperintendentActivity? = null

    private lateinit var mSectionBio: ConstraintLayout
    private lateinit var mSectionHighlights: ConstraintLayout
    private lateinit var mSectionMessage: ConstraintLayout
    private lateinit var mSectionFollowOn: ConstraintLayout

    private lateinit var mBioContainer: ConstraintLayout
    private lateinit var mBioContent: FontTextView

    lateinit var mViewPager: ViewPager2
    private lateinit var mDotsIndicator: SpringDotsIndicator
    private lateinit var mCarouselRVAdapter: CarouselRVAdapter

    private lateinit var mImgProfile: ShapeableImageView
    private lateinit var mMessageContent: FontTextView

    private lateinit var mBtnTwitter: ImageView
    private lateinit var mBtnRss: ImageView
    private lateinit var mBtnInstagram: ImageView
    private lateinit var mBtnYoutube: ImageView
    private lateinit var mBtnFacebook: ImageView

    private lateinit var mProgressLayout: LinearLayout
    private lateinit var mProgressBar: ProgressBar

    /**
     * Starts as an empty response so the setup methods always have an object to read; it is
     * replaced on every SUCCESS.
     */
    private var mBioResponse: BioGalleryResponse = BioGalleryResponse()
    /**
     * Maps the keys "twitter", "rss", "instagram", "youtube" and "facebook" to URLs; only links
     * present in the latest response are stored.
     */
    private var mFollowOnList: HashMap<String, String> = HashMap()
    /**
     * Holds the highlights last handed to the carousel adapter; an absent list becomes empty.
     */
    private var mHighlightsList: ArrayList<HighlightMediaItem> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.rewrite_bio_section_content_layout, container, false)
        // Must run before the view is returned, because onViewCreated and the setup methods read
        // these lateinit fields and would throw if they were unset.
        initViews()
        return mView
    }

    private fun initViews() {
        mBioContainer = mView.findViewById(R.id.bioContainer)

        mBioContent = mView.findViewById(R.id.txtBioContent)

        mViewPager = mView.findViewById(R.id.highlightsViewPager)
        mDotsIndicator = mView.findViewById(R.id.dots_indicator)
        mImgProfile = mView.findViewById(R.id.imgProfile)

        mMessageContent = mView.findViewById(R.id.messageContent)

        mBtnTwitter = mView.findViewById(R.id.btnTwitter)
        mBtnRss = mView.findViewById(R.id.btnRss)
        mBtnInstagram = mView.findViewById(R.id.btnInstagram)
        mBtnYoutube = mView.findViewById(R.id.btnYoutube)
        mBtnFacebook = mView.findViewById(R.id.btnFacebook)

        mProgressLayout = mView.findViewById(R.id.loading_overlay)
        mProgressBar = mView.findViewById(R.id.progressBar)
        // SRC_IN keeps the spinner's shape but paints it entirely in the district primary color.
        mProgressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.district_primary_color
                ), BlendModeCompat.SRC_IN
            )


        // Only tablets get a fixed carousel width from a dimension resource; on phones the width
        // from the layout is kept.
        if(DeviceUtil.isTablet(requireContext())){
            val param: ViewGroup.LayoutParams = mViewPager.layoutParams

            param.width = requireActivity().resources.getDimension(R.dimen.sup_high_width).toInt()
            mViewPager.layoutParams = param
        }

        mSectionBio = mView.findViewById(R.id.sectionBio)
        mSectionHighlights = mView.findViewById(R.id.sectionHighlights)
        mSectionMessage = mView.findViewById(R.id.sectionMessage)
        mSectionFollowOn = mView.findViewById(R.id.sectionFollowOn)

        // All five buttons share this fragment as listener, so a new button also needs a branch in
        // onClick.
        mBtnTwitter.setOnClickListener(this)
        mBtnRss.setOnClickListener(this)
        mBtnInstagram.setOnClickListener(this)
        mBtnYoutube.setOnClickListener(this)
        mBtnFacebook.setOnClickListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no network no observer is registered, so the loader never shows and no section is
        // filled from data.
        if (PLUtil.isNetworkOn()) {
            setupBioSectionObserver(false, false)
        }
    }

    /**
     * fromCache is passed to the view model and fromRefresh only stops the loader from showing
     * during LOADING; the one call here passes false for both.
     */
    private fun setupBioSectionObserver(fromCache: Boolean, fromRefresh: Boolean) {
        // The observer is tied to the fragment's view, so it stops once the view is destroyed, and
        // mActivity must be set by onAttach. fromCache is passed through to the view model.
        mActivity!!.mSuperintendentViewModel.getSuperintendentBioDetails(fromCache)
            .observe(viewLifecycleOwner) { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        Log.e("LiveStatus", "setupBioSectionObserver Success ${resource.message}")
                        // Hiding the loader first makes the content container visible before the
                        // sections are filled.
                        showLoader(false)
                        // Throws if the resource carries no data or no gallery response, since
                        // both are read with !!.
                        mBioResponse = resource.data!!.mBioGalleryResponse!!
                        setupBioSection()
                        setupHighlightsSection()
                        setupMessageSection()
                        setupFollowOnSection()
                    }

                    Status.ERROR -> {
                        // On error only the loader is hidden; sections keep whatever they showed
                        // before.
                        showLoader(false)
                        Log.e("LiveStatus", "setupSuperintendentObserver Error ${resource.message}")
                    }

                    Status.LOADING -> {
                        // A refresh keeps the current content visible instead of covering it with
                        // the overlay.
                        if (!fromRefresh) showLoader(true)
                    }

                    else -> {}
                }
            }
    }

    /**
     * The overlay and the content container are never visible together: one is shown and the other
     * is GONE.
     */
    private fun showLoader(show: Boolean) {
        if (show) {
            mProgressLayout.visibility = View.VISIBLE
            mBioContainer.visibility = View.GONE
        } else {
            mProgressLayout.visibility = View.GONE
            mBioContainer.visibility = View.VISIBLE
        }
    }

    private fun setupBioSection() {
        // Null and empty text hide the section; whitespace-only text is not empty, so it is shown.
        if (mBioResponse.plainText == null || mBioResponse.plainText?.length == 0) {
            mSectionBio.visibility = View.GONE
        } else {
            mSectionBio.visibility = View.VISIBLE
            mBioContent.setResizableText(
                mBioResponse.plainText.toString(),
                11,
                true,
                null,
                "",
                true
            )
        }
    }

    private fun setupMessageSection() {
        // The photo loads whenever a URL is present, whether or not the message text below hides
        // the message section; with no URL the view keeps its layout drawable.
        if (mBioResponse.profileImage?.isNotEmpty() == true) {
            // Round profile picture with a placeholder while loading
            val imageLoader = Coil.imageLoader(mImgProfile.context)
            val request = ImageRequest.Builder(mImgProfile.context)
                .data(mBioResponse.profileImage)
                .target(mImgProfile)
                .placeholder(R.drawable.rewrite_profile_avatar_bg)
                .transformations(CircleCropTransformation())
                .build()
            // Loading is asynchronous; Coil shows the placeholder, then sets the circle-cropped
            // image on mImgProfile when it arrives.
            imageLoader.enqueue(request)
        }

        if (mBioResponse.messageFromSuperintendent == null || mBioResponse.messageFromSuperintendent?.length == 0) {
            mSectionMessage.visibility = View.GONE
        } else {
            mSectionMessage.visibility = View.VISIBLE
            mMessageContent.text = mBioResponse.messageFromSuperintendent.toString()
        }
    }

    private fun setupFollowOnSection() {
        // A fresh map on each success means a link dropped from a newer response is no longer
        // found by onClick.
        mFollowOnList = HashMap()
        if (mBioResponse.twitterURL == null || mBioResponse.twitterURL?.length == 0) {
            mBtnTwitter.visibility = View.GONE
        } else {
            mFollowOnList["twitter"] = mBioResponse.twitterURL.toString()
            mBtnTwitter.visibility = View.VISIBLE
        }

        if (mBioResponse.rssURL == null || mBioResponse.rssURL?.length == 0) {
            mBtnRss.visibility = View.GONE
        } else {
            mFollowOnList["rss"] = mBioResponse.rssURL.toString()
            mBtnRss.visibility = View.VISIBLE
        }

        if (mBioResponse.instagramURL == null || mBioResponse.instagramURL?.length == 0) {
            mBtnInstagram.visibility = View.GONE
        } else {
            mFollowOnList["instagram"] = mBioResponse.instagramURL.toString()
            mBtnInstagram.visibility = View.VISIBLE
        }

        if (mBioResponse.youtubeURL == null || mBioResponse.youtubeURL?.length == 0) {
            mBtnYoutube.visibility = View.GONE
        } else {
            mFollowOnList["youtube"] = mBioResponse.youtubeURL.toString()
            mBtnYoutube.visibility = View.VISIBLE
        }

        if (mBioResponse.facebookURL == null || mBioResponse.facebookURL?.length == 0) {
            mBtnFacebook.visibility = View.GONE
        } else {
            mFollowOnList["facebook"] = mBioResponse.facebookURL.toString()
            mBtnFacebook.visibility = View.VISIBLE
        }

        // The whole follow-on section appears only if at least one of the five links was stored
        // above.
        if (mFollowOnList.size > 0) mSectionFollowOn.visibility =
            View.VISIBLE else mSectionFollowOn.visibility = View.GONE

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast gives null instead of throwing when the host is another activity.
        mActivity = context as? SuperintendentActivity
    }

    private fun setupHighlightsSection() {

        // No highlightMedia, like an empty list, hides the whole section.
        mHighlightsList = mBioResponse.highlightMedia ?: ArrayList()

        // Everything below, including the adapter and page callback, is set up only when there is
        // at least one highlight.
        if (mHighlightsList.size > 0) {
            mSectionHighlights.visibility = View.VISIBLE

            mViewPager.apply {
                clipChildren = false // No clipping the left and right items
                clipToPadding = false // Show the viewpager in full width without clipping the padding
                offscreenPageLimit = 3 // Render the left and right items
                (getChildAt(0) as RecyclerView).overScrollMode =
                    RecyclerView.OVER_SCROLL_NEVER // Remove the scroll effect
            }


            // A new adapter is created on each success and replaces the one the pager had.
            mCarouselRVAdapter = CarouselRVAdapter(requireContext())
            mViewPager.adapter = mCarouselRVAdapter

            // Set the transformer for ViewPager2
            val compositePageTransformer = CompositePageTransformer()
            // Converts 1 dp to pixels and truncates: density 2.0 gives 2 px, density 1.5 gives 1
            // px.
            val minPageMargin: Int = (1 * (resources.displayMetrics.density)).toInt()
            compositePageTransformer.addTransformer(MarginPageTransformer(minPageMargin))
            mViewPager.setPageTransformer(compositePageTransformer)

            // Bound after the adapter is set so the indicator can read the pager's pages.
            mDotsIndicator.setViewPager2(mViewPager)
            mDotsIndicator.setDotIndicatorColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.district_primary_color
                )
            )

            mCarouselRVAdapter.refreshHighlightsList(mHighlightsList)

            // This is the index of the last page, not a count: 3 highlights give 2, a single
            // highlight gives 0 and hides the dots.
            val pageCount: Int = mHighlightsList.size - 1
            if (pageCount == 0) {
                mDotsIndicator.visibility = View.GONE
            } else {
                mDotsIndicator.visibility = View.VISIBLE
            }

            Log.e("LiveStatus", "onPageSelected mHighlightsList size  - ${mHighlightsList.size}")
            Log.e("LiveStatus", "onPageSelected pageCount size  - $pageCount")

            // Only the types "highlightMedia" and "link" act; any other type string is ignored.
            mCarouselRVAdapter.setHighlightClicklistener(object :
                CarouselRVAdapter.HighlightsClicklistener {
                override fun onHighlightsClick(type: String, bean: HighlightMediaItem) {
                    if (type == "highlightMedia") {
                        navigateToDetailScreen(bean)
                    } else if (type == "link") {
                        openExternalBrowser(bean.url.toString())
                    }
                }
            })

            // Margins depend on the selected page so that the first and last pages use the edge
            // margin dimensions instead of the default ones.
            mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {

                    super.onPageSelected(position)
                    // With one page it is both first and last, so both edge margins apply.
                    if (pageCount == 0) {
                        setupLeftMargin()
                        setupRightMargin()
                    } else {
                        Log.e("LiveStatus", "onPageSelected pageCount  - $pageCount ")

                        // With 3 highlights pageCount is 2: position 0 gets the left edge margin,
                        // position 2 the right edge margin, and position 1 the default on both
                        // sides.
                        if (position == 0) {
                            Log.e("LiveStatus", "onPageSelected position first - $position ")
                            setupLeftMargin()
                            setupRightMarginDefault()
                        } else if (position == pageCount) {
                            Log.e("LiveStatus", "onPageSelected position last - $position ")
                            setupRightMargin()
                            setupLeftMarginDefault()
                        } else {
                            setupLeftMarginDefault()
                            setupRightMarginDefault()
                            Log.e("LiveStatus", "onPageSelected position else - $position ")
                        }
                    }

                }
            })
        } else mSectionHighlights.visibility = View.GONE
    }

    /**
     * Each of the four margin helpers reads a dimension from the common module's resources,
     * truncates it to whole pixels and reassigns the layout params so the new margin takes effect;
     * the cast requires the pager's parent to supply MarginLayoutParams.
     */
    internal fun setupRightMarginDefault() {
        val marginRight: Int = requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_right_default_margin)
            .toInt()
        val layoutParams: ViewGroup.MarginLayoutParams =
            mViewPager.getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.rightMargin = marginRight
        mViewPager.setLayoutParams(layoutParams)
    }

    /**
     * Sets only the left margin; the right margin keeps whatever the last helper set.
     */
    internal fun setupLeftMargin() {
        val marginLeft: Int =
            requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_left_margin).toInt()
        val layoutParams: ViewGroup.MarginLayoutParams =
            mViewPager.getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = marginLeft
        mViewPager.setLayoutParams(layoutParams)
    }

    /**
     * Restores the left margin to the default dimension when the pager leaves the first page.
     */
    internal fun setupLeftMarginDefault() {
        val marginLeft: Int =
            requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_left_default_margin).toInt()
        val layoutParams: ViewGroup.MarginLayoutParams =
            mViewPager.getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = marginLeft
        mViewPager.setLayoutParams(layoutParams)
    }

    /**
     * Sets only the right margin, used for the last page and for a single page.
     */
    internal fun setupRightMargin() {
        val marginRight: Int =
            requireContext().resources.getDimension(net.dorrilin.common.R.dimen.view_pager_right_margin).toInt()
        val layoutParams: ViewGroup.MarginLayoutParams =
            mViewPager.getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.rightMargin = marginRight
        mViewPager.setLayoutParams(layoutParams)
    }

    private fun navigateToDetailScreen(bean: HighlightMediaItem) {
        // putExtra accepts the bean only because HighlightMediaItem is Parcelable or Serializable;
        // "callFrom" tells GalleryDetailActivity the bean came from highlights.
        val intent = Intent(mActivity, GalleryDetailActivity::class.java)
        intent.putExtra("callFrom", "call_from_highlights")
        intent.putExtra("HighlightsMediaBean", bean)
        startActivity(intent)
    }

    override fun onClick(v: View?) {
        // A null view or an unknown id matches no branch and nothing opens.
        when (v?.id) {
            R.id.btnTwitter -> {
                // Every branch reads the URL stored under the button's key by
                // setupFollowOnSection.
                openExternalBrowser(mFollowOnList["twitter"].toString())
            }

            R.id.btnRss -> {
                openExternalBrowser(mFollowOnList["rss"].toString())
            }

            R.id.btnInstagram -> {
                openExternalBrowser(mFollowOnList["instagram"].toString())
            }

            R.id.btnYoutube -> {
                openExternalBrowser(mFollowOnList["youtube"].toString())
            }

            R.id.btnFacebook -> {
                openExternalBrowser(mFollowOnList["facebook"].toString())
            }
        }
    }

    private fun openExternalBrowser(url: String) {
        // Failures here, such as no app able to handle the link, are logged and swallowed so a bad
        // URL does not crash the screen.
        try {
            var mUri: Uri = Uri.parse(url)
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                mUri = Uri.parse("http://$url")
            }

            // ACTION_VIEW lets the system choose the app that opens the link.
            val launchBrowser = Intent(Intent.ACTION_VIEW, mUri)
            startActivity(launchBrowser)
        } catch (exception: Exception) {
            PLLog.debug("Exception in BioSectionFragment => $exception")
        }
    }
}
