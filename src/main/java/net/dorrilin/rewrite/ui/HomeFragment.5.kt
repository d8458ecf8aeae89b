package net.dorrilin.rewrite.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import net.dorrilin.common.PDFViewer
import org.json.JSONObject

class HomeFragment : Fragment()  {

    
    inner class StreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {

        override fun onClick(v: View) {
            // Every view wired to this listener must carry its StreamViewHolder as its tag, or
            // this cast throws.
            val viewHolder = v.tag as StreamViewHolder
            // A tap on the image of an ad is not handled as an image tap and falls through to the other checks
            when {
                // Checks run in order, so the action button wins over every other match.
                v === viewHolder.actionButton -> actionButtonClicked(viewHolder)
                (v === viewHolder.imageView || v === viewHolder.playVideoImage) && !viewHolder.item!!.isAd -> imageClicked(viewHolder)
                v === viewHolder.audioRow -> playAudio(viewHolder)
                v === viewHolder.visitButton -> visitClicked(viewHolder)
                else -> openItemDetail(viewHolder)
            }
        }
    }

    companion object {
        private fun openLink(extras: JSONObject, self: HomeFragment, v: View) {

            val uri = Uri.parse(extras.optString("link"))
            self.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        private fun openWebsite(link: String, self: HomeFragment, v: View) {
            // The suffix check is case-sensitive and sees the whole string, so ".PDF" or a link
            // with a query after ".pdf" goes to the external viewer instead.
            if (link.endsWith(".pdf")) {
                    val intent = Intent(self.getActivityContext(), PDFViewer::class.java)
                    intent.putExtra("url", link)
                    self.startActivity(intent)
            } else {

                // With no app able to handle the URI, startActivity throws
                // ActivityNotFoundException.
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(link)
                self.startActivity(i)
            }
        }

        private fun openRegistration(link: String, self: HomeFragment, v: View) {
                if (link.endsWith(".pdf")) {
                    val intent = Intent(self.getActivityContext(), PDFViewer::class.java)
                    intent.putExtra("url", link)
                    self.startActivity(intent)
            } else {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(link)
                self.startActivity(i)
            }
        }
    }

}
