/*
 * Static helper that shows a string resource as a short toast; the private constructor prevents
 * instances.
 */
package net.dorrilin.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts of string resources.
 */
public final class ToastUtil
{
	private ToastUtil()
	{
	}

	public static void showToast(Context context, int stringRes)
	{
		Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
	}
}
