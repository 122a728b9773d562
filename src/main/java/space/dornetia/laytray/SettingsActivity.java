package space.dornetia.laytray;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences that IconService draws the icon with, below a sample icon.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, and it places the sample icon above the preference list.
        setContentView(R.layout.activity_settings);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("textSize").setOnPreferenceChangeListener(this);
        findPreference("notificationImportance").setOnPreferenceChangeListener(this);
    }

    /**
     * IconService parses both fields with Integer.parseInt, so only a whole number of up to nine
     * digits, which always fits an int, is stored; a cleared field keeps the old value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Rejecting keeps the stored value, so "", "1.5" and the ten-digit "9999999999", which
        // would overflow an int, are all refused.
        return ((String) newValue).matches("-?\\d{1,9}");
    }
}
