/*
 * Progress callback for the stream waveform seek bar. It does nothing for any change, whether from
 * the user or from code.
 */
package com.NY19000966.schoolwires.mobile.bottombar

import net.dorrilin.audioplayer.SeekBarOnProgressChanged
import net.dorrilin.audioplayer.WaveformSeekBar

class StreamWaveSeekbarListener : SeekBarOnProgressChanged {
    override fun onProgressChanged(
        waveformSeekBar: WaveformSeekBar,
        progress: Float,
        fromUser: Boolean
    ) { }
}
