package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import feed.reader.app.R;
import feed.reader.app.utils.PrefUtils;

/**
 * Base of the screens with a Toolbar: inflates the subclass layout and sets its toolbar as the
 * support action bar. Subclasses apply their theme before calling super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the subclass's onCreate body runs, so getLayoutResource must not depend on
        // fields set there.
        setContentView(getLayoutResource());

        mToolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar leaves mToolbar null and sets no click listener.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            // Every screen shows up; MainActivity's opens the drawer instead
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            mToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is flipped rather than set, so every click is a change the list's
                    // preference listener sees and scrolls to the top on.
                    PrefUtils.setToolbarClicked(BaseActivity.this, !PrefUtils.isToolbarClicked(BaseActivity.this));
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled as back, so it returns to the previous screen, not to a parent activity.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The layout that onCreate inflates for the subclass.
     */
    protected abstract int getLayoutResource();
}
