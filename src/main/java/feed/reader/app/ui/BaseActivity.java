package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
        setContentView(getLayoutResource());

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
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

    protected abstract int getLayoutResource();
}
