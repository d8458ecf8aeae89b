package com.NY19000966.schoolwires.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The system's locale change: LocaleUpdateService drops the content cached in the old language.
 */
public class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            context.startService(new Intent(context, LocaleUpdateService.class));
        }
    }
}
