package feed.reader.app.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import feed.reader.app.R;
import feed.reader.app.utils.AppUtils;

/**
 * The preferences the app reads through PrefUtils, under the same keys.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set App Theme
        AppUtils.setAppTheme(this, true);
        super.onCreate(savedInstanceState);

        // A restored activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            // PreferenceFragment is an android.app fragment, so it needs the framework fragment
            // manager rather than the support one.
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_settings;
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each key in preferences.xml must match the key PrefUtils reads, or the setting has
            // no effect.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
