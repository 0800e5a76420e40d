package org.zenveren.demo.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.zenveren.demo.R;
import org.zenveren.demo.util.AppUtil;

/**
 * Edits the user's settings (the default shared preferences that {@link org.zenveren.demo.Settings} reads).
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.initActivity(this);
        addPreferencesFromResource(R.xml.preferences);
    }
}
