package net.dorrilin.audioplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.dorrilin.audioplayer.utils.Utils;
import net.dorrilin.audioplayer.utils.WaveGravity;

/**
 * A seek bar drawn as a row of rounded bars whose heights follow a sample of the audio. The bars
 * left of the progress take the progress colour, the others the background colour; the sample is
 * stretched or thinned to as many bars as fit the width. Touching or dragging moves the progress.
 */
public class WaveformSeekBar extends View
{
	private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF waveRect = new RectF();

	private float progress = 0f;
	private float maxProgress = 100f;
	private float waveWidth;
	private float waveGap;
	private float waveMinHeight;
	private float waveCornerRadius;
	private WaveGravity waveGravity = WaveGravity.CENTER;
	private int waveBackgroundColor = Color.LTGRAY;
	private int waveProgressColor = Color.WHITE;
	private int[] sample;
	private SeekBarOnProgressChanged onProgressChanged;

	public WaveformSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		waveWidth = Utils.dp(context, 5);
		waveGap = Utils.dp(context, 2);
		// By default the lowest bar is as tall as a bar is wide.
		waveMinHeight = waveWidth;
		waveCornerRadius = Utils.dp(context, 2);
	}

	public float getProgress()
	{
		return progress;
	}

	/**
	 * Moves the progress, in the same unit as the maximum progress, and tells the listener (not
	 * from the user).
	 */
	public void setProgress(float progress)
	{
		// The value is stored as given; only the drawing clamps it to 0..maxProgress.
		this.progress = progress;
		invalidate();
		if (onProgressChanged != null)
		{
			onProgressChanged.onProgressChanged(this, progress, false);
		}
	}

	/**
	 * The progress that fills the whole bar; 100 unless set, e.g. to a track's length in ms.
	 */
	public void setMaxProgress(float maxProgress)
	{
		this.maxProgress = maxProgress;
		invalidate();
	}

	public float getWaveWidth()
	{
		return waveWidth;
	}

	/** The width of one bar, in pixels. */
	public void setWaveWidth(float waveWidth)
	{
		this.waveWidth = waveWidth;
		invalidate();
	}

	public float getWaveGap()
	{
		return waveGap;
	}

	/** The space between two bars, in pixels. */
	public void setWaveGap(float waveGap)
	{
		this.waveGap = waveGap;
		invalidate();
	}

	public float getWaveMinHeight()
	{
		return waveMinHeight;
	}

	/** The height of the lowest bar, in pixels, so that silence still shows as a line of dots. */
	public void setWaveMinHeight(float waveMinHeight)
	{
		this.waveMinHeight = waveMinHeight;
		invalidate();
	}

	public float getWaveCornerRadius()
	{
		return waveCornerRadius;
	}

	public void setWaveCornerRadius(float waveCornerRadius)
	{
		this.waveCornerRadius = waveCornerRadius;
		invalidate();
	}

	public WaveGravity getWaveGravity()
	{
		return waveGravity;
	}

	public void setWaveGravity(WaveGravity waveGravity)
	{
		this.waveGravity = waveGravity;
		invalidate();
	}

	public int getWaveBackgroundColor()
	{
		return waveBackgroundColor;
	}

	/** The colour of the bars not yet reached by the progress. */
	public void setWaveBackgroundColor(int waveBackgroundColor)
	{
		this.waveBackgroundColor = waveBackgroundColor;
		invalidate();
	}

	public int getWaveProgressColor()
	{
		return waveProgressColor;
	}

	/** The colour of the bars up to the progress. */
	public void setWaveProgressColor(int waveProgressColor)
	{
		this.waveProgressColor = waveProgressColor;
		invalidate();
	}

	public int[] getSample()
	{
		return sample;
	}

	/**
	 * The bar heights, relative to each other: the largest value fills the height. Nothing is
	 * drawn without a sample.
	 */
	public void setSample(int[] sample)
	{
		this.sample = sample;
		invalidate();
	}

	public void setOnProgressChanged(SeekBarOnProgressChanged onProgressChanged)
	{
		this.onProgressChanged = onProgressChanged;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (sample == null || sample.length == 0)
		{
			return;
		}

		float left = getPaddingLeft();
		float top = getPaddingTop();
		float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// n bars take n widths and n-1 gaps, so one gap is added before dividing. For example,
		// with 5 px bars, 2 px gaps and 96 px of width, (96+2)/7 gives 14 bars, exactly 14*5+13*2
		// px.
		int barCount = (int) ((availableWidth + waveGap) / (waveWidth + waveGap));
		if (availableHeight <= 0 || barCount <= 0)
		{
			return;
		}

		// Starting at 1 keeps the division in drawBars off zero when every value is 0 or negative.
		int maxSample = 1;
		for (int value : sample)
		{
			maxSample = Math.max(maxSample, value);
		}

		// The bars first all take the background colour; then those left of the progress are drawn
		// again, clipped, in the progress colour, so a bar under the progress line is split in two.
		float progressRight = left + availableWidth * progressFraction();
		drawBars(canvas, barCount, maxSample, left, top, availableHeight, waveBackgroundColor);
		canvas.save();
		// The clip spans the whole height and ends at the progress, so it may cut through a bar.
		canvas.clipRect(left, 0, progressRight, getHeight());
		drawBars(canvas, barCount, maxSample, left, top, availableHeight, waveProgressColor);
		canvas.restore();
	}

	private void drawBars(Canvas canvas, int barCount, int maxSample, float left, float top,
			float availableHeight, int color)
	{
		wavePaint.setColor(color);
		for (int i = 0; i < barCount; i++)
		{
			// Bar i shows the sample value at the same relative position, e.g. with 22 values
			// over 44 bars every value is shown twice.
			int value = sample[(int) ((long) i * sample.length / barCount)];
			// The height is proportional to value/maxSample, raised to waveMinHeight and capped at
			// the available height. For example, a 40 px height with a value of 3 and a maximum of
			// 12 gives 10 px.
			float barHeight = Math.min(availableHeight,
					Math.max(waveMinHeight, availableHeight * value / maxSample));
			float barLeft = left + i * (waveWidth + waveGap);
			// CENTER, the only gravity: the bar is centred vertically.
			float barTop = top + (availableHeight - barHeight) / 2f;
			waveRect.set(barLeft, barTop, barLeft + waveWidth, barTop + barHeight);
			canvas.drawRoundRect(waveRect, waveCornerRadius, waveCornerRadius, wavePaint);
		}
	}

	private float progressFraction()
	{
		// A zero or negative maximum shows no progress rather than dividing by it.
		if (maxProgress <= 0)
		{
			return 0f;
		}
		// A progress beyond the maximum fills the bar exactly, and a negative progress fills none
		// of it.
		return Math.max(0f, Math.min(1f, progress / maxProgress));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While disabled, touches are not consumed.
		if (!isEnabled())
		{
			return false;
		}

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				moveProgressTo(event.getX());
				return true;
			case MotionEvent.ACTION_UP:
				moveProgressTo(event.getX());
				// The lift counts as a click, so click listeners and accessibility see the tap.
				performClick();
				return true;
			default:
				// Other actions, such as a cancel, keep View's own handling.
				return super.onTouchEvent(event);
		}
	}

	/**
	 * Sets the progress from a touch at x and tells the listener it came from the user.
	 */
	private void moveProgressTo(float x)
	{
		float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, and the touch is ignored.
		if (availableWidth <= 0)
		{
			return;
		}
		// Touches outside the bars are clamped to the ends. For example, with 10 px left padding
		// and 100 px of width, x = 60 gives 0.5, which is 50 with a maximum of 100.
		float fraction = Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / availableWidth));
		// The field is set directly rather than through setProgress, so the listener is told once,
		// with fromUser true.
		progress = fraction * maxProgress;
		invalidate();
		if (onProgressChanged != null)
		{
			onProgressChanged.onProgressChanged(this, progress, true);
		}
	}
}
