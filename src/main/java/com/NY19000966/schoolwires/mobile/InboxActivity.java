package com.NY19000966.schoolwires.mobile;

import android.os.Bundle;

import net.dorrilin.common.PLActivity;

/**
 * The screen a NOTIFICATIONS button opens: the Inbox fragment, which the activity maps name under
 * that type, hosted on its own.
 */
public class InboxActivity extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Inbox()).commit();
        }
    }
}
