package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.NY19000966.schoolwires.mobile.bottombar.StreamActivity;

import net.dorrilin.common.PLActivity;

/**
 * The STREAM button of HomeScreen's button map: opens the activity stream in StreamActivity, the
 * way the More tab's STREAM button does (its title, "fromMoreScreen", and the call-from-More flag
 * that StreamFragment reads), and closes itself.
 */
public class CommunityStream extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, StreamActivity.class);
        intent.putExtra("title", getIntent().getStringExtra("title"));
        intent.putExtra("fromMoreScreen", true);
        // Set before the stream starts, so StreamFragment sees it.
        PLUtil.setCallFromMoreScreen(true);
        startActivity(intent);
        // Closed so that back from the stream does not land on this empty screen.
        finish();
    }
}
