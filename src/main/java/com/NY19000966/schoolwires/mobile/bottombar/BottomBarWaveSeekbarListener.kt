/*
 * Seek-bar progress callback that ignores every change, whether it comes from the user or from
 * code, and keeps no state.
 */
package com.NY19000966.schoolwires.mobile.bottombar

import net.dorrilin.audioplayer.SeekBarOnProgressChanged
import net.dorrilin.audioplayer.WaveformSeekBar

class BottomBarWaveSeekbarListener : SeekBarOnProgressChanged {
    override fun onProgressChanged(
        waveformSeekBar: WaveformSeekBar,
        progress: Float,
        fromUser: Boolean
    ) { }
}
