/*
 * Hosts the stream screen and styles its waveform seek bars. onCreate inflates the parent layout,
 * takes the NavController from the nav host fragment, and moves straight to the stream fragment.
 * setupWaveSeekbar gives a waveform seek bar fixed sizes, colors and a fixed bar pattern. It also
 * attaches a listener that ignores progress. updateWaveSeekbarProgress only resets progress to the
 * start.
 */
package com.NY19000966.schoolwires.mobile.bottombar

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.NY19000966.schoolwires.mobile.R
import net.dorrilin.audioplayer.WaveformSeekBar
import net.dorrilin.audioplayer.utils.Utils
import net.dorrilin.audioplayer.utils.WaveGravity
import net.dorrilin.common.PLActivity
import net.dorrilin.common.PLApplication

class StreamActivity : PLActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewrite_stream_parent_activity)
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.fragment_nav_stream) as NavHostFragment?
        val navController = navHostFragment!!.navController

        // Navigation happens on every onCreate, including re-creation after a configuration
        // change.
        navController.navigate(R.id.fragment_stream)
    }

    fun setupWaveSeekbar(
        seekbarView: WaveformSeekBar
    ) {
        // Start at 0 so the whole waveform is drawn in the background color until progress is set.
        seekbarView.setProgress(0f)
        // Width, gap, minimum height and corner radius are given in dp and converted through
        // Utils.dp with the application context.
        seekbarView.setWaveWidth(
            Utils.dp(PLApplication.getContext(), 3)
        )
        seekbarView.setWaveGap(
            Utils.dp(PLApplication.getContext(), 2)
        )
        seekbarView.setWaveMinHeight(
            Utils.dp(PLApplication.getContext(), 5)
        )
        seekbarView.setWaveCornerRadius(
            Utils.dp(PLApplication.getContext(), 2)
        )
        seekbarView.setWaveGravity(
            WaveGravity.CENTER
        )
        seekbarView.setWaveBackgroundColor(
            ContextCompat.getColor(
                PLApplication.getContext(),
                R.color.pl_light_gray_new
            )
        )
        seekbarView.setWaveProgressColor(
            ContextCompat.getColor(
                PLApplication.getContext(),
                R.color.stream_seekbar_wave
            )
        )
        // A fixed list of 22 bar heights, so every bar set up here shows the same shape whatever
        // audio it controls.
        seekbarView.setSample(listOf(12, 16, 8, 4, 12, 12, 16, 24, 12, 8, 4, 12, 16, 8, 4, 8, 12, 16, 24, 16, 12, 8).toIntArray())
        seekbarView.setOnProgressChanged(
            StreamWaveSeekbarListener()
        )
    }

    fun updateWaveSeekbarProgress(
        seekbarView: WaveformSeekBar
    ) {
        // Takes no progress value; each call puts the bar back at 0f.
        seekbarView.setProgress(0f)
    }
}
