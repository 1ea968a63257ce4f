/*
 * Shows one settings screen whose preferences come from two XML resources, the display group
 * followed by the FFT group.
 */
package com.ellelia.spectrefft;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_display);
        addPreferencesFromResource(R.xml.pref_fft);
    }
}
