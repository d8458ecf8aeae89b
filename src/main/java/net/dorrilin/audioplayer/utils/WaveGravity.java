package net.dorrilin.audioplayer.utils;

/**
 * Where the bars of a WaveformSeekBar sit within its height.
 */
public enum WaveGravity
{
	/** Bars are centred vertically. */
	CENTER
}
