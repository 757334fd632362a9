package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;

import feed.reader.app.R;
import feed.reader.app.ui.fragments.EntryDetailViewPagerFrag;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.PrefUtils;

/**
 * Shows the entries of one list as pages; EntryDetailViewPagerFrag reads which list and entry
 * from this activity's intent.
 */
public class EntryDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set App Theme
        AppUtils.setAppTheme(this, true);
        // The theme goes in before super.onCreate, so the window and the layout inflated there are
        // built in it.
        super.onCreate(savedInstanceState);

        // A restored activity gets its pager back from the fragment manager
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new EntryDetailViewPagerFrag())
                    .commit();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_entry_detail;
    }

    /**
     * Called by the pager with the shown page and the number of pages.
     */
    public void onPageSelected(int position, int count) {
        // The activity title, not the action bar's, so that onPostCreate keeps it
        setTitle(getString(R.string.entry_position_of_count, position + 1, count));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The font size item is handled by EntryDetailViewPagerFrag
        getMenuInflater().inflate(R.menu.menu_entry_detail, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the preference off, volume keys fall through and change the volume as usual.
        if (PrefUtils.useVolumeKeysToNavigate(this)
                && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // selectEntry gets true for volume down and false for volume up.
            if (fragment instanceof EntryDetailViewPagerFrag) {
                ((EntryDetailViewPagerFrag) fragment).selectEntry(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            }
            // The key is consumed even when no pager is shown, so the volume never changes while
            // the preference is on.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
