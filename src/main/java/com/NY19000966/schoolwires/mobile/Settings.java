/*
 * Hosts SettingsFragment in a FrameLayout and tells the caller whether the selected language
 * changed. onCreate takes a snapshot of SelectedLanguageID. finish compares it with the current
 * value and sets the result just before closing, so exits through finish, the Up button among
 * them, carry the flag.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.NY19000966.schoolwires.mobile.bottombar.SettingsFragment;

import net.dorrilin.common.MCAParentActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

/**
 * The settings screen (SettingsFragment) opened from another screen; the fragment reads this
 * activity's extras (fromInbox, alertMessage). The caller gets RESULT_OK with isLanguageChanged:
 * whether the translation language was changed here.
 */
public class Settings extends MCAParentActivity {
    /**
     * The language id at onCreate, compared in finish.
     */
    private String languageAtStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        // A fixed id lets the fragment manager find the container again after the activity is
        // recreated.
        layout.setId(R.id.settings_container);
        setContentView(layout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }

        languageAtStart = SettingsManager.getString(Setting.SelectedLanguageID, "");

        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // adding another would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen through finish, so the result is set as on any other exit.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Goes by the ids only: "" at start and "es" now gives true, while changing the language
        // and back again gives false.
        boolean languageChanged = !languageAtStart.equals(SettingsManager.getString(Setting.SelectedLanguageID, ""));
        setResult(RESULT_OK, new Intent().putExtra("isLanguageChanged", languageChanged));
        super.finish();
    }
}
