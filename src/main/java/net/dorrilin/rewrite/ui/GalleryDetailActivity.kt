/*
 * Shows one image with a title and description, or just an image under a custom toolbar title,
 * depending on the callFrom extra. onCreate first reads the extras into fields: a parcelled
 * highlight or gallery item, or an image URL and title for the superintendent home case. initViews
 * then binds the views, styles the toolbar and picks a branch on callFrom. In each branch Coil
 * loads the image into mGalleryImg in the background.
 */
package net.dorrilin.rewrite.ui

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import coil.Coil
import coil.request.ImageRequest

import com.NY19000966.schoolwires.mobile.R
import com.innovattic.font.FontTextView

import net.dorrilin.common.PLActivity
import net.dorrilin.common.PLUtil
import net.dorrilin.rewrite.model.GalleryMediaItem
import net.dorrilin.rewrite.model.HighlightMediaItem
import net.dorrilin.rewrite.util.setResizableText

class GalleryDetailActivity :PLActivity(){

    private var mActivity: PLActivity? = null
    private lateinit var mToolbarBackNav: ImageView
    private lateinit var mToolbarTitle: FontTextView
    private lateinit var mToolbar: Toolbar

    /**
     * Assigned in onCreate only when the extra matches one of the three known values; initViews
     * reads it to choose its branch.
     */
    private lateinit var callFrom : String
    private lateinit var imgUrl : String
    /**
     * This is the default toolbar text; the superintendent home case overwrites it from the title
     * extra, or with an empty string if that extra is absent.
     */
    private var mTitleStr = "Gallery"
    private lateinit var mGalleryImg: ImageView
    private lateinit var mTitle: FontTextView
    private lateinit var mDescription: FontTextView

    /**
     * Only the bean that matches callFrom is filled; the other stays null.
     */
    private var highlightsBean: HighlightMediaItem? =null
    private var galleryBean: GalleryMediaItem? =null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewrite_gallery_detail_activity)
        mActivity = this
        val extras = intent.extras
        if (extras != null) {
            // getString may return null; Kotlin's equals on a nullable receiver then yields false,
            // so a missing callFrom matches none of the three branches.
            if (extras.getString("callFrom").equals("call_from_highlights")) {
                callFrom = extras.getString("callFrom", "")
                // From Android 13 the type-safe getParcelable overload is used; older versions use
                // the untyped one with a safe cast, which leaves the bean null if the stored
                // object has another type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    highlightsBean=  extras.getParcelable("HighlightsMediaBean", HighlightMediaItem::class.java)
                } else {
                    highlightsBean =   extras.getParcelable<Parcelable>("HighlightsMediaBean")as? HighlightMediaItem
                }
            }else if (extras.getString("callFrom").equals("call_from_gallery")){
                callFrom = extras.getString("callFrom", "")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    galleryBean=  extras.getParcelable("GalleryMediaBean", GalleryMediaItem::class.java)
                } else {
                    galleryBean =   extras.getParcelable<Parcelable>("GalleryMediaBean") as? GalleryMediaItem
                }
            }else if (extras.getString("callFrom").equals("call_from_superintendent_home")){
                callFrom = extras.getString("callFrom", "")
                // Missing extras become empty strings, so initViews can test imgUrl.isNotEmpty()
                // and skip the image request.
                imgUrl = extras.getString("imageUrl", "")
                mTitleStr = extras.getString("title", "")
            }
        }
        // This must run after the extras are read, because initViews branches on callFrom and
        // reads the beans.
        initViews()

    }

    private fun initViews() {

        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        mToolbarTitle = findViewById<View>(R.id.toolbar_title) as FontTextView
        mToolbarBackNav = findViewById<View>(R.id.toolbar_back_arrow) as ImageView
        initToolBar()

        mGalleryImg = findViewById<View>(R.id.galleryDetailImg) as ImageView
        mTitle = findViewById<View>(R.id.galleryTitle) as FontTextView
        mDescription = findViewById<View>(R.id.galleryDescription) as FontTextView

        if (callFrom == "call_from_gallery"){
            mToolbarTitle.text = "Gallery"
            // isNullOrEmpty covers a null bean as well as a null or empty URL, so no request is
            // made in any of those cases.
            if (!galleryBean?.url.isNullOrEmpty()) {
                val imgURL = galleryBean?.url

                val context = mGalleryImg.context
                val loader = Coil.imageLoader(context)
                // enqueue returns at once; Coil sets the image on mGalleryImg when the load
                // finishes.
                val request = ImageRequest.Builder(context).data(imgURL).target(mGalleryImg).build()
                loader.enqueue(request)
            }
            mDescription.visibility = View.VISIBLE

            // A null bean or a null field is passed on as the text "null", because Any?.toString()
            // produces that.
            loadGalleryContent(galleryBean?.title.toString(), galleryBean?.description.toString())
        } else if(callFrom == "call_from_highlights"){
            mToolbarTitle.text = "Highlights"
            if (!highlightsBean?.url.isNullOrEmpty()) {
                val imgURL = highlightsBean?.url

                val context = mGalleryImg.context
                val loader = Coil.imageLoader(context)
                val request = ImageRequest.Builder(context).data(imgURL).target(mGalleryImg).build()
                loader.enqueue(request)
            }
            mDescription.visibility = View.VISIBLE

            loadGalleryContent(highlightsBean?.title.toString(), highlightsBean?.description.toString())
        }
        else if(callFrom == "call_from_superintendent_home"){
            mToolbarTitle.text = mTitleStr
            if (imgUrl.isNotEmpty()) {
                val context = mGalleryImg.context
                val loader = Coil.imageLoader(context)
                val request = ImageRequest.Builder(context).data(imgUrl).target(mGalleryImg).build()
                loader.enqueue(request)
            }
            // This case has no description text, so the view is removed from the layout rather
            // than left blank.
            mDescription.visibility = View.GONE

        }
    }

    private fun loadGalleryContent(title: String, description: String) {

        // The description gets a leading newline, so "Spring concert" becomes "\nSpring concert";
        // the builder is then flattened to a plain String.
        val textToDisplay = SpannableStringBuilder().append("\n")
            .append(description)
            .toString()
        setResizableText(mDescription, textToDisplay, 3, true, null,title,false)
        // Lets the description view scroll its text when the text is taller than the view.
        mDescription.movementMethod = ScrollingMovementMethod()
    }

    private fun initToolBar() {
        val typeface: Typeface
        mToolbarBackNav.setVisibility(View.VISIBLE)
        // The toolbar uses a fixed default color when PLUtil reports that defaults are enabled,
        // and the district primary color otherwise.
        if (PLUtil.isUseDefaultsEnabled()) {
            mToolbar.setBackgroundDrawable(ColorDrawable(
                ContextCompat.getColor(
                    this,
                    R.color.toolbar_default_color
                )
            ))
        } else {
            mToolbar.setBackgroundDrawable(ColorDrawable(
                ContextCompat.getColor(
                    this,
                    R.color.district_primary_color
                )
            ))
        }
        typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Semibold.ttf")
        mToolbarTitle.setTypeface(typeface)
        mToolbarTitle.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.org_splash_text_color
            )
        )
        mToolbarTitle.textSize = 17f
        // The back arrow is tinted with the same color as the title text, so both match against
        // the toolbar background.
        mToolbarBackNav.setColorFilter(ResourcesCompat.getColor(resources, R.color.org_splash_text_color, null))
        mToolbarBackNav.setVisibility(View.VISIBLE)
        // Tapping the arrow runs the activity's normal back handling.
        mToolbarBackNav.setOnClickListener {
            onBackPressed()
        }
    }
}
