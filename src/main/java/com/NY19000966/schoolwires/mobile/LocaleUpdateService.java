/*
 * Clears the database, the home-screen file and the stored update times, then broadcasts
 * "PL_LOCALE_UPDATED".
 */
package com.NY19000966.schoolwires.mobile;

import android.app.IntentService;
import android.content.Intent;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;

public class LocaleUpdateService extends IntentService
{
	public LocaleUpdateService()
	{
		super("PL_LocaleUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	    DatabaseUtil.clearDatabase();
	    deleteFile(Api.HOME_SCREEN_FILE);
        PLUtil.clearUpdatedTimes();
	    
	    Intent localeIntent = new Intent("PL_LOCALE_UPDATED");
	    // setPackage limits delivery of the broadcast to receivers inside this app.
	    localeIntent.setPackage(PLApplication.getContext().getPackageName());
		sendBroadcast(localeIntent);
	}
}
