/*
 * Shows the installed version name through the about_version string. BaseActivity inflates the
 * layout and sets up the toolbar.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.widget.TextView;

import feed.reader.app.R;
import feed.reader.app.utils.AppUtils;

import timber.log.Timber;

/**
 * The app's name, its version and a line about it.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set App Theme
        AppUtils.setAppTheme(this, true);
        // The theme is applied before super.onCreate because BaseActivity inflates the layout
        // there.
        super.onCreate(savedInstanceState);

        TextView versionTextView = findViewById(R.id.about_version);
        // If the package lookup fails, the error is logged and the version view keeps whatever the
        // layout gives it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTextView.setText(getString(R.string.about_version, versionName));
        } catch (Exception e) {
            Timber.e("onCreate() error= %s", e.getMessage());
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_about;
    }
}
