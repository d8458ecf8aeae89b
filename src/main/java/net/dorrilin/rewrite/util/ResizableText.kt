package net.dorrilin.rewrite.util

import android.content.Context
import android.text.Spannable
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * The same as textView.setResizableText(...) (View.kt), for callers that pass the TextView as the
 * first argument.
 */
fun setResizableText(
    textView: TextView,
    fullText: String,
    maxLines: Int,
    viewMore: Boolean,
    applyExtraHighlights: ((Spannable) -> Spannable)?,
    title: String,
    fromBio: Boolean
) {
    textView.setResizableText(fullText, maxLines, viewMore, applyExtraHighlights, title, fromBio)
}

/**
 * The colour of a colour resource as this context's theme resolves it.
 */
@ColorInt
fun Context.getHtmlColorFromTheme(@ColorRes colorRes: Int): Int {
    // On API 23 and later the colour is resolved with this context's theme, so a themed context
    // can give a different value than the application.
    return ContextCompat.getColor(this, colorRes)
}
