/*
 * Collapses a TextView's text to a fixed number of lines or expands it again, adding a tappable
 * suffix that switches between the two states. setResizableText measures the text with
 * StaticLayout at the view's inner width and, when it overflows maxLines, searches for a cut point
 * where the kept text plus the suffix exactly fills maxLines. addClickablePartTextResizable then
 * builds the final Spannable from an optional bold title, the body converted from HTML and the
 * suffix with its ClickableSpan. Tapping the suffix calls setResizableText again with viewMore
 * flipped, so the two functions call each other in turn.
 */
package net.dorrilin.rewrite.util

import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.NY19000966.schoolwires.mobile.R
import kotlin.math.roundToInt

/**
 * viewMore true gives the collapsed view with a "more" suffix, and false gives the full text with
 * a "less" suffix; fromBio selects the suffix strings and is passed on as isBio.
 */
fun TextView.setResizableText(
    fullText: String,
    maxLines: Int,
    viewMore: Boolean,
    applyExtraHighlights: ((Spannable) -> Spannable)? = null,
    title : String,
    fromBio: Boolean
){

    // Text cannot be measured at zero width, so the call is repeated from the view's message queue
    // after pending layout has run.
    if (width <= 0){
        post {
            setResizableText(fullText, maxLines, viewMore, applyExtraHighlights, title, fromBio)
        }
        return
    }

    // ClickableSpan only receives taps when this movement method is set.
    movementMethod = LinkMovementMethod.getInstance()

    // CRLF becomes LF so that each break is measured once and later turns into a single <br/>.
    var normalizedText = fullText.replace("\r\n", "\n")
    // Every layout here uses the view width minus horizontal padding, so all the measurements
    // agree with one another.
    val staticLayout = StaticLayout(
        normalizedText,
        paint,
        width - paddingLeft - paddingRight,
        Layout.Alignment.ALIGN_NORMAL,
        lineSpacingMultiplier,
        lineSpacingExtra,
        includeFontPadding
    )
    // Text that fits within maxLines, or is empty, takes the else branch and is shown whole with
    // no suffix.
    if (staticLayout.lineCount > maxLines && normalizedText.isNotEmpty()){
        val lineEndIndex = staticLayout.getLineEnd(maxLines-1)
        val suffixText = if (fromBio){
            if (viewMore) " ${resources.getString(R.string.resizable_text_read_more_about)}" else " ${resources.getString(R.string.resizable_text_read_less_about)}"
        } else {
            resources.getString(if (viewMore) R.string.resizable_text_read_more else R.string.resizable_text_read_less)
        }
        // The first guess backs off half the suffix length from the line end; for example, a line
        // end of 120 and a suffix of 10 characters gives 115.
        var lineEndWithoutSuffix = lineEndIndex - (suffixText.length / 2)

        // With no room left for a cut, the whole text is shown without any toggle.
        if (lineEndWithoutSuffix <= 0){
            text = addClickablePartTextResizable(
                fullText,
                maxLines,
                HtmlCompat.fromHtml(normalizedText.replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_COMPACT),
                null,
                viewMore,
                applyExtraHighlights,
                title,
                fromBio
            )
            return
        }
        // In the expanded state nothing is cut: the full text is shown and the "less" suffix is
        // appended to it.
        if (!viewMore){
            text = addClickablePartTextResizable(
                fullText,
                maxLines,
                HtmlCompat.fromHtml(normalizedText.replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_COMPACT),
                suffixText,
                viewMore,
                applyExtraHighlights,
                title,
                fromBio
            )
            return
        }

        /* get the last line of the viewed (short) text (text that shows more or less, not full text) */
        val lastLineOfShortenedText = normalizedText.substring(
            staticLayout.getLineStart(maxLines-1),
            staticLayout.getLineEnd(maxLines-1)
        )
        /*
            replace line breaks in the last visible line with non-breaking spaces
            so the suffix stays on that line
        */
        if (lastLineOfShortenedText.contains("\n")){
            // Characters on the first line divided by the fraction of the layout width that line
            // fills estimates how many characters fit across a full line; that many non-breaking
            // spaces replace each newline so the line still wraps at the same place. An empty first
            // line has no width, so then the count of non-breaking spaces that fill a line is used.
            val charsPerLine = if (staticLayout.getLineWidth(0) > 0) staticLayout.getLineEnd(0) / (staticLayout.getLineWidth(0) / staticLayout.ellipsizedWidth)
                else staticLayout.ellipsizedWidth / paint.measureText("\u00A0")
            // For example, if the first line ends at 40 characters and fills half the width, 40 /
            // 0.5 = 80, so each newline becomes 80 non-breaking spaces.
            val newSpace = "\u00A0".repeat(charsPerLine.roundToInt())
            val insertAmount = newSpace.length - 1
            // Each replaced newline lengthens the text by newSpace.length - 1 characters, so the
            // cut guess moves forward by that amount.
            lineEndWithoutSuffix += insertAmount
            val collapsedText = normalizedText.take(staticLayout.getLineStart(maxLines-1)) +
                    normalizedText.substring(
                        staticLayout.getLineStart(maxLines-1),
                        staticLayout.getLineEnd(maxLines-1)
                    ).replace("\n", newSpace) +
                    normalizedText.substring(staticLayout.getLineEnd(maxLines-1))
            normalizedText = collapsedText
        }
        var condensedTextAlt = normalizedText.take(lineEndWithoutSuffix) + suffixText
        // If the guess plus the suffix still ends within maxLines, the search grows the cut;
        // otherwise it shrinks it.
        val condensedLastLineEnd = StaticLayout(
            condensedTextAlt,
            paint,
            width - paddingLeft - paddingRight,
            Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier,
            lineSpacingExtra,
            includeFontPadding
        ).getLineEnd(maxLines-1)
        val lessOrMore = if (condensedLastLineEnd >= condensedTextAlt.length) 1 else -1
        // Stepping back one place makes the first loop pass re-test the starting guess when
        // growing.
        if (lessOrMore > 0) lineEndWithoutSuffix--

        // step the cut position until the text plus suffix just fits into maxLines
        do {
            lineEndWithoutSuffix += lessOrMore
            condensedTextAlt = normalizedText.take(lineEndWithoutSuffix) + suffixText

            // When shrinking, the loop runs until the text fits; when growing, it runs until the
            // text stops fitting. For example, with a start of 115, if 118 is the first length
            // that overflows, the cut is 117.
            val testLayout = StaticLayout(
                condensedTextAlt,
                paint,
                width - paddingLeft - paddingRight,
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingExtra,
                includeFontPadding
            )
        } while ((lessOrMore < 0 && testLayout.getLineEnd(maxLines-1) < condensedTextAlt.length) || (lessOrMore > 0 && testLayout.getLineEnd(maxLines-1) >= condensedTextAlt.length))

        // when growing, the last step no longer fits, so go back one character
        val cutLength = if (lessOrMore < 0){
            // When shrinking, the first length that fits is the cut.
            lineEndWithoutSuffix
        } else {
            lineEndWithoutSuffix - 1
        }
        // Only the kept prefix is converted from HTML; the suffix is added after it as plain text.
        text = addClickablePartTextResizable(
            fullText,
            maxLines,
            HtmlCompat.fromHtml(normalizedText.take(cutLength).replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_COMPACT),
            suffixText,
            viewMore,
            applyExtraHighlights,
            title,
            fromBio
        )
    } else {
        text = addClickablePartTextResizable(
            fullText,
            maxLines,
            HtmlCompat.fromHtml(normalizedText.replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_COMPACT),
            null,
            viewMore,
            applyExtraHighlights,
            title,
            fromBio
        )
    }}

/**
 * The title comes first, then the body, then the suffix when one is given; the result goes through
 * applyExtraHighlights last, so that function sees all three parts.
 */
private fun TextView.addClickablePartTextResizable(
    fullText: String,
    maxLines: Int,
    shortenedText: Spanned,
    clickableText: String?,
    viewMore: Boolean,
    applyExtraHighlights: ((Spannable) -> Spannable)? = null,
    title : String,
    isBio: Boolean
): Spannable{
    val spannableText = SpannableStringBuilder()
    if (!title.isNullOrEmpty()){
        val boldSpan = StyleSpan(Typeface.BOLD)
        // A factor of 1f leaves the title's size unchanged; only the bold style changes how it
        // looks.
        val sizeSpan = RelativeSizeSpan(1f)
        val start = spannableText.length

        spannableText.append(title)
        // INCLUSIVE_EXCLUSIVE widens the spans over text inserted at their start but not over text
        // inserted at their end.
        spannableText.setSpan(sizeSpan, start, spannableText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableText.setSpan(boldSpan, start, spannableText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    // No separator is added between the title and the body.
    spannableText.append(shortenedText)
    if (clickableText != null){
        spannableText.append(clickableText)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                // A collapsed view re-renders expanded and an expanded view re-renders collapsed;
                // single-line mode is turned off first so that several lines can show.
                if (viewMore){
                    isSingleLine = false
                    setResizableText(fullText, maxLines, false, applyExtraHighlights, title, isBio)
                } else {
                    isSingleLine = false
                    setResizableText(fullText, maxLines, true, applyExtraHighlights, title, isBio)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                // The superclass is not called, so the default underline and link colour are not
                // applied; bio links keep the paint's current colour.
                ds.isFakeBoldText = true

                if (!isBio) ds.color = context.getHtmlColorFromTheme(rikka.preference.simplemenu.R.color.simple_menu_preference_primary_color)
            }
        }

        // The span goes on the last match of the suffix, the one just appended, even when the
        // title or body holds the same wording.
        val start = spannableText.lastIndexOf(clickableText)
        val end = start + clickableText.length
        spannableText.setSpan(clickableSpan, start, end, 0)
    }
    return if (applyExtraHighlights != null) applyExtraHighlights(spannableText) else spannableText
}
