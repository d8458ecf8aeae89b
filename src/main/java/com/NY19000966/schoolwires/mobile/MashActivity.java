package com.NY19000966.schoolwires.mobile;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import net.dorrilin.common.PLActivity;

/**
 * Base of the screens that show one mash (NewsMash, Sports, SuperCorner): a MashFragment filling
 * the screen, given the mash's id, with its refresh item in the action bar.
 */
public abstract class MashActivity extends PLActivity {

    /** The mash shown: 1 news, 2 sports, 3 superintendent. */
    protected abstract int getMashID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.module_root);
        setContentView(root);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.module_root);
        if (fragment == null) {
            Bundle args = new Bundle();
            args.putInt("mash", getMashID());
            fragment = Fragment.instantiate(this, MashFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().add(R.id.module_root, fragment).commit();
        }
        // MashFragment builds its refresh item but does not ask for the menu itself.
        fragment.setHasOptionsMenu(true);
    }
}
