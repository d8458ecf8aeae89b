/*
 * Shows a privacy policy web page in a bottom sheet that fills the screen, in one of two modes
 * chosen by the "settings_privacy" argument. onCreateView reads that flag, and onViewCreated binds
 * the views through loadWebView, then pins the sheet open. In first-run mode an agree area and a
 * scroll-to-bottom arrow are shown. The agree button only acts once the web view has been scrolled
 * to its end, which the scroll listener detects; a click then stores acceptance and notifies the
 * listener given to setOnClickListener. In settings mode the agree area is hidden, a back arrow
 * dismisses the sheet, and the header takes branding colors.
 */
package net.dorrilin.common.tos

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.imageview.ShapeableImageView
import com.innovattic.font.FontTextView

import net.dorrilin.common.PLUtil
import net.dorrilin.common.R

/**
 * The fragment is its own scroll listener, so onScrollChanged runs for scrolls in the web view's
 * view tree.
 */
class PrivacyBottomSheetDialog : BottomSheetDialogFragment(), ViewTreeObserver.OnScrollChangedListener {

    private lateinit var mPrivacyClickListener: PrivacyStatusListener
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mWebView: WebView
    private lateinit var mWebViewContent: ConstraintLayout
    private lateinit var mAgreeButton: Button
    private lateinit var mToolbarHeader: ConstraintLayout
    /**
     * Set to true only by enableAgreeButton and never reset, so the button stays enabled for the
     * rest of this fragment's life.
     */
    private var mAgreeButtonEnabled = false
    private lateinit var mBottomContent: ConstraintLayout
    private lateinit var mBackButton: AppCompatImageView
    private lateinit var mTitle: FontTextView
    private lateinit var mScrollBottom: ShapeableImageView
    private lateinit var mScrollArrow: ImageView
    private var mFromSettings = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.privacy_policy_bottom_sheet, container, false)
        // A missing key gives false, but when no arguments Bundle was set the `!!` throws.
        mFromSettings = arguments?.getBoolean("settings_privacy", false)!!
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : BottomSheetDialog(requireContext(), theme) {
            /**
             * The flag is read when back is pressed, so it has the value set in onCreateView. In
             * first-run mode back does not just close the sheet; it calls finishAffinity on the
             * host activity.
             */
            override fun onBackPressed() {
                if (mFromSettings) {
                    dismiss()
                } else {
                    activity?.finishAffinity()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadWebView(view)
        // This is the Material dialog's sheet container. Giving it MATCH_PARENT height makes the
        // sheet fill the window. The `!!` throws if the dialog or container is absent.
        val bottomSheet = dialog?.findViewById(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout?
        bottomSheet!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        val behavior = BottomSheetBehavior.from(bottomSheet)
        // A peek height equal to the screen height, with the sheet expanded and not hideable,
        // leaves no way to drag the sheet down or away.
        behavior.peekHeight = resources.displayMetrics.heightPixels
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isHideable = false

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    private fun loadWebView(view: View) {
        mWebView = view.findViewById(R.id.privacy_webview)
        mProgressBar = view.findViewById(R.id.progress_bar)
        mAgreeButton = view.findViewById(R.id.agree_button)
        mBottomContent = view.findViewById(R.id.bottom_content)
        mBackButton = view.findViewById(R.id.back_arrow)
        mWebViewContent = view.findViewById(R.id.web_content)
        mToolbarHeader = view.findViewById(R.id.header)
        mTitle = view.findViewById(R.id.title)
        mScrollBottom = view.findViewById(R.id.scrollBottom)
        mScrollArrow = view.findViewById(R.id.imgArrowDown)
        val fontSemiBold = Typeface.createFromAsset(resources.assets, "fonts/OpenSans-Semibold.ttf")
        mTitle.typeface = fontSemiBold
        // Registered before any page loads, so scroll events during and after loading reach
        // onScrollChanged.
        mWebView.viewTreeObserver.addOnScrollChangedListener(this)

        if (mFromSettings) {
            mBottomContent.visibility = View.GONE
            mBackButton.visibility = View.VISIBLE
            // Tints the loading spinner with the district color in settings mode only.
            mProgressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(
                            ContextCompat.getColor(requireContext(), R.color.district_primary_color),
                            BlendModeCompat.SRC_IN)
            updateBrandingColor()
        } else {
            mBottomContent.visibility = View.VISIBLE
            mBackButton.visibility = View.GONE
        }


        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mProgressBar.visibility = View.VISIBLE
            }

            // Every link the user follows is handed to an external ACTION_VIEW activity, and
            // returning true stops the web view from loading it itself. startActivity returns
            // Unit, so let maps it to true. The initial loadUrl does not pass through here.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))).let { true }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                mWebView.visibility = View.VISIBLE
                mProgressBar.visibility = View.GONE

                // The scroll-to-bottom control appears only in first-run mode, and only after the
                // page has finished, so it never scrolls an empty view.
                if (mFromSettings) {
                    mScrollBottom.visibility = View.GONE
                    mScrollArrow.visibility = View.GONE
                } else {
                    mScrollBottom.visibility = View.VISIBLE
                    mScrollArrow.visibility = View.VISIBLE
                }
            }
        }

        mWebView.loadUrl("https://www.vendor.example/privacy-policy")

        mAgreeButton.setOnClickListener {
            // Clicks before the user reaches the end of the page are silently ignored.
            if (mAgreeButtonEnabled) {
                PLUtil.setPrivacyPolicyAcceptStatus(true)
                if (!mFromSettings) {
                    // mPrivacyClickListener is lateinit, so a click in first-run mode throws if
                    // setOnClickListener was not called first.
                    mPrivacyClickListener.onAgreeClick(true)
                }
            }
        }

        mBackButton.setOnClickListener { dismiss() }
        mScrollBottom.setOnClickListener { scrollToBottom() }
    }

    /**
     * Scrolls so the last screenful is visible. The content height comes in CSS pixels, so it is
     * scaled to the screen's: for example, content 1500 at density 2 and view 1000 scrolls to
     * 2000. This scroll also fires onScrollChanged, which can enable the agree button.
     */
    private fun scrollToBottom() {
        val contentHeight = (mWebView.contentHeight * resources.displayMetrics.density).toInt()
        val webViewHeight = mWebView.height
        val scrollToAmount = contentHeight - webViewHeight
        mWebView.scrollTo(0, scrollToAmount)
    }

    override fun onScrollChanged() {
        if (!mFromSettings) {
            // canScrollVertically(1) is false at the bottom, and also when the content is shorter
            // than the view. In that case the first scroll event is enough to enable agreement.
            if (!mWebView.canScrollVertically(1)) {
                enableAgreeButton()
            }
            if (!mWebView.canScrollVertically(-1)) {
                //Scrolled to top
            }
        }
    }

    private fun enableAgreeButton() {
        mAgreeButtonEnabled = true
        // Goes through the activity's application context, so the `!!` throws if the fragment is
        // no longer attached.
        mAgreeButton.setBackgroundColor(ContextCompat.getColor(activity?.applicationContext!!, R.color.HeaderBlack))
        mAgreeButton.setTextColor(ContextCompat.getColor(activity?.applicationContext!!, R.color.White))
    }

    /**
     * Must be called before the user can click agree in first-run mode; it is not needed in
     * settings mode.
     */
    fun setOnClickListener(listener: PrivacyStatusListener) {
        mPrivacyClickListener = listener
    }

    interface PrivacyStatusListener {
        fun onAgreeClick(status: Boolean)
    }

    private fun updateBrandingColor() {
        mTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.org_splash_text_color))
        // The title color is fixed; only the header background switches between the default
        // toolbar color and the district color, based on the PLUtil setting.
        if (PLUtil.isUseDefaultsEnabled()) {
            mToolbarHeader.setBackgroundColor(
                    ContextCompat.getColor(
                            requireContext(),
                            R.color.toolbar_default_color
                    )
            )
        } else {
            mToolbarHeader.setBackgroundColor(
                    ContextCompat.getColor(
                            requireContext(),
                            R.color.district_primary_color
                    )
            )
        }
    }

    companion object {
        const val TAG = "PrivacyBottomSheetDialog"
    }
}
