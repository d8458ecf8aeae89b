/*
 * Shows top stories in an image slider. `refreshListItems` swaps the list and notifies the slider,
 * which sizes itself from `getCount` and binds each page through `onBindViewHolder` and
 * `fillData`. Each page loads the story image with Picasso, sets the title and shows the summary
 * with its HTML stripped by Jsoup. A tap on the image goes to the listener from
 * `setOnClickListener`, so that listener must be set before any page can be tapped.
 */
package net.dorrilin.rewrite.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.NY19000966.schoolwires.mobile.R
import com.innovattic.font.FontTextView
import com.smarteist.autoimageslider.SliderViewAdapter
import com.squareup.picasso.Picasso
import java.util.ArrayList
import net.dorrilin.rewrite.model.LatestNewsFeedEntriesItem
import org.jsoup.Jsoup
import org.jsoup.examples.HtmlToPlainText
import org.jsoup.nodes.Element

class SliderImageAdapter : SliderViewAdapter<SliderImageAdapter.VH>() {

    private lateinit var mTopStoryClickListener: TopStoryClickListener

    // items added through addItem; not used for binding.
    private var mSliderItems: ArrayList<String> = arrayListOf()
    /**
     * Backs `getCount` and every bound page; the page position indexes straight into this list.
     */
    private var mTopStoriesList: ArrayList<LatestNewsFeedEntriesItem> = arrayListOf()

    /**
     * Replaces the top stories shown by the slider.
     */
    fun refreshListItems(topStoriesItems: ArrayList<LatestNewsFeedEntriesItem>) {
        // The caller's list is kept by reference, so later changes to it show on the next redraw
        // or notify.
        this.mTopStoriesList = topStoriesItems
        notifyDataSetChanged()
    }

    // Adds a slider item to the list.
    fun addItem(sliderItem: String) {
        this.mSliderItems.add(sliderItem)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup): VH {

        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.rewrite_slider_view_item, null)
        return VH(view)
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {

        fillData(viewHolder, position)
    }

    /**
     * Method that adds feeds data to its holders
     */
    private fun fillData(viewHolder: VH, position: Int) {

        val data = mTopStoriesList[position]
        Picasso
            .get()
            .load(data.imgUrl)
            .into(viewHolder.imageView)

        viewHolder.txtStoryHeader.text = data.title

        val plainText = HtmlToPlainText()
        // The summary is parsed and then turned into plain text, so markup tags do not show in the
        // label.
        val document: Element =
            Jsoup.parse(data.summary)
        val summary: String = plainText.getPlainText(document)

        viewHolder.txtStoryLabel.text = summary

        viewHolder.imageView.setOnClickListener {
            // The title is read from the list again at tap time, and the position is sent as a
            // string: the third page gives "2".
            mTopStoryClickListener.onTopStoryClick(mTopStoriesList[position].title.toString(), position.toString())
        }
    }

    override fun getCount(): Int = mTopStoriesList.size

    inner class VH(itemView: View) : ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(R.id.image_slider_view)
        var txtStoryHeader: FontTextView =
            itemView.findViewById(R.id.txtStoryHeader)
        var txtStoryLabel: FontTextView =
            itemView.findViewById(R.id.txtStoryLabel)

    }

    fun setOnClickListener(listener: TopStoryClickListener) {
        mTopStoryClickListener = listener
    }

    interface TopStoryClickListener {
        fun onTopStoryClick(title: String, position: String)
    }

}
