package com.NY19000966.schoolwires.mobile;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.reach.ReachFragment;
import net.dorrilin.common.reach.ReachUtils;

/**
 * The two-way communication screen (REACH button): ReachFragment showing the Reach web app at the
 * "url" extra (ReachUtils.getTwoWayCommsWebUrl), with its menu. Back goes back in the page's
 * history first. On leaving, the Reach badge count is checked again so the More tab's badge
 * follows what was read here.
 */
public class ReachParentActivity extends PLActivity {

    private ReachFragment reachFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        // A fixed id lets findFragmentById find the restored fragment after recreation.
        root.setId(R.id.module_root);
        setContentView(root);

        // After recreation the fragment manager has already restored the fragment into the
        // container. Reusing it avoids stacking a second one.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.module_root);
        if (fragment instanceof ReachFragment) {
            reachFragment = (ReachFragment) fragment;
        } else {
            Bundle args = new Bundle();
            args.putString("address", getIntent().getStringExtra("url"));
            args.putBoolean("refresh", true);
            reachFragment = (ReachFragment) Fragment.instantiate(this, ReachFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().add(R.id.module_root, reachFragment).commit();
        }
        // The fragment does not ask for its menu itself.
        reachFragment.setHasOptionsMenu(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the badge is checked again whenever this screen is left or
        // covered.
        ReachUtils.checkBadgeCount();
    }

    @Override
    public void onBackPressed() {
        // The activity only handles Back when the fragment has no view yet or does not consume the
        // press.
        if (reachFragment == null || reachFragment.getView() == null || !reachFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
