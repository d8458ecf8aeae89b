package com.NY19000966.schoolwires.mobile;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import net.dorrilin.common.PLActivity;

/**
 * The tip line screen (TIPLINE and SERVICEREQUEST buttons): TipLineFragment's form, sending the
 * button's "type" with the tip. It closes once a tip is sent.
 */
public class TipLine extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.module_root);
        setContentView(root);

        // Only on first creation. After recreation the restored fragment keeps its arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing "type" extra is passed as null; the fragment then sends TIPLINE.
            args.putString("type", getIntent().getStringExtra("type"));
            Fragment fragment = Fragment.instantiate(this, TipLineFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().add(R.id.module_root, fragment).commit();
        }
    }
}
