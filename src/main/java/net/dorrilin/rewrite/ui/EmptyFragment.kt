/*
 * Shows a placeholder layout whose indeterminate progress spinner takes the district primary
 * color. onCreateView inflates the layout and assigns both lateinit fields, so mView and
 * mProgressBar are only valid after the fragment's view has been created.
 */
package net.dorrilin.rewrite.ui

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment

import com.NY19000966.schoolwires.mobile.R

class EmptyFragment : Fragment() {
    private lateinit var mProgressBar: ProgressBar
    lateinit var mView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.fragment_empty, container, false)
        mProgressBar = mView.findViewById(R.id.progressBar)

        //Set Progress Bar Color
        val color: Int = ContextCompat.getColor(
            requireContext(),
            R.color.district_primary_color
        )
        // SRC_IN keeps the spinner's shape from its own alpha and paints all of it in the district
        // color.
        val filter: ColorFilter? = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            color,
            BlendModeCompat.SRC_IN
        )
        mProgressBar.indeterminateDrawable.colorFilter = filter
        return mView

    }
}
