/*
 * Robolectric tests that drive MainActivity through its drawer, its link buttons, the theme
 * picker, the settings screen and the app rater. The helpers move the main looper's clock forward
 * with idle and open the drawer to click its items. They also click views and collect the next
 * intent the activity started. Preferences and the database persist across the activities built
 * within one test. That lets settings changed in SettingsActivity show up in a later MainActivity.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.*;
import android.support.v4.app.*;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.*;

import com.google.android.youtube.player.YouTubeIntents;

import feed.reader.app.*;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.utils.PrefUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app-wide actions, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of simulated time, so delayed posts such as
        // the drawer close actually fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityController<MainActivity> main() {
        // setup takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Fragment shown(MainActivity a) {
        // The fragment in content_frame is the one the activity is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void pick(MainActivity a, int index) {
        DrawerLayout layout = a.findViewById(R.id.drawer_layout);
        // Opens the drawer with no animation, so the click lands on a drawer that is already open.
        layout.openDrawer(Gravity.START, false);
        ListView drawer = a.findViewById(R.id.drawer_list);
        Fragment shown = shown(a);
        // After the click and a second of looper time, the shown fragment must still be the old
        // one, because the pick loads only once the drawer has finished closing.
        drawer.performItemClick(null, index, drawer.getAdapter().getItemId(index));
        idle(1000);
        assertSame(shown, shown(a));
        // The closing slide's frames: drawing calls computeScroll, Robolectric does not draw
        for (int i = 0; i < 60; i++) {
            layout.computeScroll();
            idle(16);
        }
    }

    @Test
    public void drawerLoadsPickOnCloseAndKeepsItAfterRotation() {
        ActivityController<MainActivity> c = main();
        pick(c.get(), MainActivity.BOOKMARKS);
        Fragment bookmarks = shown(c.get());
        // Bookmarks shows under the tag frag2, and All items under frag1.
        assertEquals("frag2", bookmarks.getTag());
        // Picking the item already shown must keep the same fragment instance.
        pick(c.get(), MainActivity.BOOKMARKS);
        assertSame(bookmarks, shown(c.get()));

        // recreate stands for a rotation, and the Bookmarks pick must survive it.
        c.recreate();
        idle(1000);
        assertEquals("frag2", shown(c.get()).getTag());
        pick(c.get(), MainActivity.ALL_ITEMS);
        assertEquals("frag1", shown(c.get()).getTag());
    }

    private static Intent click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle(1000);
        // Returns the oldest started intent not yet read, or null if there is none.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void drawerLinksSendTheirIntents() {
        MainActivity a = main().get();
        assertEquals(SettingsActivity.class.getName(), click(a, R.id.settings).getComponent().getClassName());
        // The About intent launches a real AboutActivity, whose name and version text are then
        // read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, click(a, R.id.about)).setup().get();
        assertEquals(a.getString(R.string.app_name) + " Version 1.0", ((TextView) about.findViewById(R.id.about_app_name))
                .getText() + " " + ((TextView) about.findViewById(R.id.about_version)).getText());

        click(a, R.id.share);
        // Share opens a dialog fragment tagged "share" rather than starting an activity.
        DialogFragment share = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("share");
        assertEquals("https://short.example/app", share.getArguments().getString("url"));

        int[] ids = {R.id.rate, R.id.website, R.id.promote, R.id.instagram, R.id.facebook, R.id.twitter,
                R.id.google_plus, R.id.youtube, R.id.mobile, R.id.email};
        // v is the VIEW action plus a space, and w adds the website base to it.
        String v = Intent.ACTION_VIEW + " ", w = v + "https://artist-music.example/";
        String[] sent = {v + "market://details?id=feed.reader.app", w, w + "promote-your-music/",
                v + "https://www.instagram.com/exampleartist/",
                v + "https://web.facebook.com/exampleartist/", v + "https://twitter.com/exampleartist",
                v + "https://plus.google.com/u/0/+ExampleArtist",
                v + YouTubeIntents.createChannelIntent(a, "UCexamplechannel000000000").getDataString(),
                Intent.ACTION_DIAL + " tel:+10000000002", Intent.ACTION_SENDTO + " mailto:contact@artist-music.example"};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(a, ids[i]);
            // For i = 8 the list has 10 - 8 = 2 items and item 9 - 8 = 1, the second number, is
            // picked. For i = 9 the list has 1 item and item 0 is picked.
            if (i > 7) { // mobile lists 2 numbers, email 1 address
                ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                assertEquals(10 - i, list.getCount());
                list.performItemClick(null, 9 - i, 0);
                // The intent only starts after the list pick, so it replaces the click's result.
                intent = shadowOf(a).getNextStartedActivity();
            }
            assertEquals(sent[i], intent.getAction() + " " + intent.getDataString());
        }
    }

    @Test
    public void themePickRecreatesInNewColours() {
        ActivityController<MainActivity> c = main();
        MainActivity a = c.get();
        click(a, R.id.themes);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The picker offers four themes with the first one checked. Picking index 1 stores BLUE
        // and recreates the activity.
        assertEquals(4, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 1, 1);
        idle(1000);
        assertEquals("BLUE", PrefUtils.getAppTheme(app));
        // The controller now holds a new activity instance.
        assertNotSame(a, c.get());
        assertEquals(a.getResources().getColor(R.color.blue_primary),
                ((ColorDrawable) c.get().findViewById(R.id.toolbar).getBackground()).getColor());
    }

    /**
     * The entries load into the list asynchronously. This waits up to 200 rounds of 20 ms plus a
     * looper pass for the first row to appear.
     */
    private static int rows(MainActivity a) throws Exception { // orientation of the first row's layout
        RecyclerView list = a.getCurrentEntryListFragmentPage().getView().findViewById(R.id.entry_list);
        for (int i = 0; i < 200 && list.getChildCount() < 1; i++) {
            Thread.sleep(20);
            idle(0);
        }
        return ((LinearLayout) list.getChildAt(0).findViewById(R.id.viewRoot)).getOrientation();
    }

    @Test
    public void settingsShowThePreferencesTheAppReads() throws Exception {
        // Adds one entry to the first feed so that the list has a row to measure.
        DatabaseHelper.getInstance(app).getDatabase().execSQL("INSERT INTO entries (feed_id, _cat_id, title, url)"
                + " SELECT _id, category_id, 'Post', 'https://example.com/1' FROM feed LIMIT 1");
        MainActivity a = main().get();
        assertEquals(LinearLayout.HORIZONTAL, rows(a));
        // This toggle is what makes view_mode read "unread" in settings.
        shadowOf(a).clickMenuItem(R.id.action_toggle_unread);

        // SettingsActivity hosts a framework PreferenceFragment, which is why its dialog below is
        // an android.app.AlertDialog.
        PreferenceFragment f = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(R.id.settings_container);
        idle(1000);
        for (String key : ("compact_layout show_item_thumbnail view_mode oldest_first sync_on_startup"
                + " entry_detail_font_size use_volume_keys").split(" ")) {
            assertNotNull(key, f.findPreference(key));
        }
        assertEquals("unread", ((ListPreference) f.findPreference("view_mode")).getValue());
        ListView list = f.getView().findViewById(android.R.id.list);
        // The click at position 0 is what turns the rows from HORIZONTAL to VERTICAL in the later
        // MainActivity. Position 5 opens the font size list, and item 4 is then picked from it.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 5, 5);
        android.app.AlertDialog sizes = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        sizes.getListView().performItemClick(null, 4, 4);
        sizes.dismiss(); // the preference posts this to its decor view, never attached here
        idle(1000);
        assertEquals("4", PrefUtils.getEntryDetailFontSize(app));

        // A fresh MainActivity reads the changed preference.
        assertEquals(LinearLayout.VERTICAL, rows(main().get()));
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle(1000);
    }

    private AlertDialog start() {
        // Forgets earlier dialogs, so null means this start showed none. Rerunning onCreate counts
        // as one app start.
        ShadowDialog.reset();
        app.onCreate();
        main();
        idle(1000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void appRaterAsksOnSeventhStartAfterThreeDays() {
        // Starts one to five never ask.
        for (int i = 0; i < 5; i++) {
            assertNull(start());
        }
        // 4 × 86,400,000 ms = 345,600,000 ms before now.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86400000L;
        PrefUtils.setAppRaterDateFirstLaunch(app, fourDaysAgo);
        assertNull(start()); // sixth start
        PrefUtils.setAppRaterDateFirstLaunch(app, System.currentTimeMillis());
        assertNull(start()); // seventh start, within three days
        PrefUtils.setAppRaterDateFirstLaunch(app, fourDaysAgo);
        // With the first launch four days back again, this start asks. Neutral leaves the rater
        // active, as the next start shows the dialog again.
        press(start(), BUTTON_NEUTRAL);

        // From here on the connectivity service reports no active network.
        shadowOf((android.net.ConnectivityManager) app.getSystemService("connectivity")).setActiveNetworkInfo(null);
        AlertDialog d = start();
        ((RatingBar) d.findViewById(R.id.rating_bar)).setRating(2);
        // A rating of 2 followed by the positive button opens a feedback mail.
        press(d, BUTTON_POSITIVE);
        assertEquals("mailto:feedback@mail.example", shadowOf(app).getNextStartedActivity().getDataString());
        ((RatingBar) start().findViewById(R.id.rating_bar)).setRating(5);
        assertEquals("market://details?id=feed.reader.app", shadowOf(app).getNextStartedActivity().getDataString());

        // Negative stops the rater, so the next start shows no dialog.
        press(start(), BUTTON_NEGATIVE);
        assertNull(start());
    }
}
