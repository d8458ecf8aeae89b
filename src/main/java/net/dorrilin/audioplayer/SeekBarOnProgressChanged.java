package net.dorrilin.audioplayer;

/**
 * Told when the progress of a WaveformSeekBar changes, by code or by the user's touch.
 */
public interface SeekBarOnProgressChanged
{
	/**
	 * fromUser is true only for touches; setProgress always passes false.
	 */
	void onProgressChanged(WaveformSeekBar waveformSeekBar, float progress, boolean fromUser);
}
