package net.dorrilin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NY19000966.schoolwires.mobile.R;

import java.io.File;

/**
 * A home-screen module button: an icon above a label (layout home_screen_button, whose root is
 * this view). setButtonInfo shows a ButtonInfo and keeps it as the view's tag, so a click
 * listener can read it back with getTag().
 */
public class HomeScreenButton extends LinearLayout
{
	/**
	 * What one button shows and opens.
	 */
	public static class ButtonInfo
	{
		/** The button's text. */
		public String mLabel;
		/** Drawable resource of the icon; null or 0 when there is none. */
		public Integer mIcon;
		/** The screen the button opens. */
		public Class<?> mTarget;
		/** Extras for the screen the button opens ("type", "title", "url", ...). */
		public Bundle mExtras;
		/** A downloaded icon image; used instead of mIcon when the file exists. */
		public File mCustomIcon;
		/** The account's profile picture URL for account buttons. */
		public String mProfilePicUrl;

		public ButtonInfo()
		{
		}
	}

	private ImageView icon;
	private TextView label;

	public HomeScreenButton(Context context)
	{
		super(context);
	}

	public HomeScreenButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HomeScreenButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Looked up only when inflation finishes. A button built in code without the layout keeps
		// them null, and setButtonInfo then throws.
		icon = findViewById(R.id.home_screen_button_icon);
		label = findViewById(R.id.home_screen_button_label);
	}

	public ImageView getIcon()
	{
		return icon;
	}

	/**
	 * Shows the button's label and icon (the downloaded icon file when it can be read, else the
	 * icon resource) and stores info as the tag.
	 */
	public void setButtonInfo(ButtonInfo info, Context context)
	{
		// The tag is this same ButtonInfo object, so later changes to info show through getTag().
		setTag(info);

		label.setText(info.mLabel);
		// The description follows the label, so screen readers read the button's text.
		setContentDescription(info.mLabel);

		Bitmap customIcon = null;
		// A file that exists but cannot be decoded leaves customIcon null and falls back to the
		// resource.
		if (info.mCustomIcon != null && info.mCustomIcon.exists())
		{
			customIcon = BitmapFactory.decodeFile(info.mCustomIcon.getAbsolutePath());
		}

		if (customIcon != null)
		{
			icon.setImageDrawable(new BitmapDrawable(context.getResources(), customIcon));
		}
		else if (info.mIcon != null && info.mIcon != 0)
		{
			icon.setImageResource(info.mIcon);
		}
		else
		{
			// Clears an icon left by an earlier info on the same view.
			icon.setImageDrawable(null);
		}
	}
}
