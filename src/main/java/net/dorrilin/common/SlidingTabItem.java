package net.dorrilin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One tab of a SlidingTabLayout: its title, centred.
 */
public class SlidingTabItem extends AppCompatTextView
{
	public SlidingTabItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Centres the title both across and down the tab.
		setGravity(Gravity.CENTER);
	}
}
