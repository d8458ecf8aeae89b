/*
 * Shows a grid of gallery media items loaded through the host activity's view model. When the
 * layout is inflated, the fragment subscribes to getGalleryDetails. LOADING shows an overlay in
 * place of the list, SUCCESS hides it and hands the gallery media to a freshly built adapter, and
 * ERROR only hides the overlay. Tapping an item opens a detail activity with that item as an
 * extra. The host must be a SuperintendentActivity, because onAttach stores it and the observer
 * dereferences it with !!.
 */
package net.dorrilin.rewrite.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.R
import net.dorrilin.rewrite.adapter.GalleryRVAdapter
import net.dorrilin.rewrite.model.BioGalleryResponse
import net.dorrilin.rewrite.model.GalleryMediaItem
import net.dorrilin.rewrite.model.SuperintendentModel
import net.dorrilin.rewrite.util.AutoFitGridLayoutManager
import net.dorrilin.rewrite.util.Status

class GalleryFragment : Fragment() {

    /**
     * Set in onCreateView before initViews looks up child views in it.
     */
    lateinit var mView: View
    /**
     * Stays null when the fragment is attached to any other context, which the !! in
     * setupGalleryObserver does not tolerate.
     */
    var mActivity: SuperintendentActivity? = null
    private lateinit var mRvGallery: RecyclerView
    private lateinit var mGalleryRVAdapter: GalleryRVAdapter
    private lateinit var mProgressLayout: LinearLayout
    private lateinit var mSuperintendentModel: SuperintendentModel
    private lateinit var mProgressBar: ProgressBar
    /**
     * Replaced whole by each successful result rather than appended to.
     */
    private var mGalleryListItem: ArrayList<GalleryMediaItem> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.rewrite_fragment_gallery, container, false)
        initViews()
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initViews() {
        mRvGallery = mView.findViewById(R.id.rvGallery)
        mProgressLayout = mView.findViewById(R.id.loading_overlay)
        mProgressBar = mView.findViewById(R.id.progressBar)
        // Tints the spinner with the district primary colour; SRC_IN keeps the drawable's shape
        // and replaces only its colour.
        mProgressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(requireContext(), R.color.district_primary_color), BlendModeCompat.SRC_IN)

        setupGalleryObserver(fromCache = false, fromRefresh = false)
    }

    /**
     * Keeps the overlay and the list in opposite states, so exactly one of them is visible.
     */
    private fun showLoader(show: Boolean) {
        if (show) {
            mProgressLayout.visibility = View.VISIBLE
            mRvGallery.visibility = View.GONE
        } else {
            mProgressLayout.visibility = View.GONE
            mRvGallery.visibility = View.VISIBLE
        }

    }

    private fun setupGalleryObserver(fromCache: Boolean, fromRefresh: Boolean) {
        // Observing with viewLifecycleOwner ends delivery when the fragment's view is destroyed,
        // so a late result cannot touch views that are gone.
        mActivity!!.mSuperintendentViewModel.getGalleryDetails(fromCache).observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    Log.e("LiveStatus", "setupGalleryObserver Success " + resource.message)
                    showLoader(false)
                    // A SUCCESS resource with null data throws here.
                    mSuperintendentModel = resource.data!!
                    updateGalleryList(mSuperintendentModel.mBioGalleryResponse, fromRefresh)
                }
                Status.ERROR -> {
                    showLoader(false)
                    Log.e("LiveStatus", "setupGalleryObserver Error " + resource.message)
                }
                Status.LOADING -> showLoader(true)
            }
        }
    }

    private fun updateGalleryList(bioResponse: BioGalleryResponse?, fromRefresh: Boolean) {
        // Throws if the response or its galleryMedia is null; an empty list falls through to the
        // branch that hides the grid.
        mGalleryListItem = bioResponse?.galleryMedia!!
        Log.e("LiveStatus", "updateGalleryList count --->>  ${mGalleryListItem.size}")
        if (mGalleryListItem.size > 0) {
            mRvGallery.visibility = View.VISIBLE
            mRvGallery.setHasFixedSize(true)
            // Every successful emission builds a new adapter, listener and layout manager that
            // replace the previous ones.
            mGalleryRVAdapter = GalleryRVAdapter(requireContext())
            mRvGallery.adapter = mGalleryRVAdapter
            mGalleryRVAdapter.refreshGalleryList(mGalleryListItem)
            mRvGallery.layoutManager = AutoFitGridLayoutManager(requireContext(), 300)
            mGalleryRVAdapter.setGalleryClicklistener(object : GalleryRVAdapter.GalleryClicklistener {
                override fun onGalleryItemClick(bean: GalleryMediaItem) {
                    navigateToDetailScreen(bean)
                }
            })
        } else {
            mRvGallery.visibility = View.GONE
        }


    }

    private fun navigateToDetailScreen(bean: GalleryMediaItem) {
        // Putting the item in as an extra requires GalleryMediaItem to be Parcelable or
        // Serializable.
        val intent = Intent(mActivity, GalleryDetailActivity::class.java)
        intent.putExtra("callFrom", "call_from_gallery")
        intent.putExtra("GalleryMediaBean", bean)
        startActivity(intent)
    }


    /**
     * Pads the list and each item by half the spacing, so gaps between items and at the edges come
     * out equal; for example, space 20 gives 10 around each item, 10+10 between neighbours and 10
     * padding plus 10 offset at the border.
     */
    class ItemDecoration(space: Int) : RecyclerView.ItemDecoration() {

        private val halfSpace: Int

        init {
            halfSpace = space / 2
        }

        override fun getItemOffsets(outRect: Rect, view: View,
                                    parent: RecyclerView, state: RecyclerView.State) {

            // The check stops setPadding from running again for every item once the padding is in
            // place; with clipToPadding false, items scroll through the padded area.
            if (parent.paddingLeft != halfSpace) {
                parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace)
                parent.clipToPadding = false
            }

            outRect.top = halfSpace
            outRect.bottom = halfSpace
            outRect.left = halfSpace
            outRect.right = halfSpace
        }
    }


    class ItemOffsetDecoration(private val mItemOffset: Int) : RecyclerView.ItemDecoration() {

        /**
         * Resolves the dimension resource to whole pixels, then delegates to the primary
         * constructor.
         */
        constructor(context: Context, @DimenRes itemOffsetId: Int) : this(context.resources.getDimensionPixelSize(itemOffsetId))

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Uses the same offset on all four sides, so neighbours sit two offsets apart while
            // the outer edges get one.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = if (context is SuperintendentActivity)
            context
        else
            null
    }


    override fun onDestroy() {
        super.onDestroy()
    }

}
