package com.example.test5.app.View.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.example.test5.app.Controller.Controller;
import com.example.test5.app.R;

/**
 * Settings screen for the connection preferences that Controller.setGlobalPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys in R.xml.preferences must be the ones Controller.setGlobalPreferences reads.
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * The changed values take effect when the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause on every pause, also when the app only goes to the background.
        Controller.setGlobalPreferences();
    }
}
