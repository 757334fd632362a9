package feed.reader.app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.utils.PrefUtils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The long-press menu of an entry row and mark all as read, through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    private final long now = System.currentTimeMillis();
    private MainActivity a;

    // Seeded feed n (0 News, 1 Blog) gets an entry
    private void add(int n, String title, long millis, String url) {
        // The feeds are read in _id order, so n picks the n-th seeded feed; the entry takes that
        // feed's own id and category.
        Cursor c = db.getDatabase().rawQuery("SELECT _id, category_id FROM feed ORDER BY _id", null);
        c.moveToPosition(n);
        // If n is past the last feed, moveToPosition returns false and the reads here throw.
        db.insertEntry(app, new Entry(c.getInt(0), c.getInt(1), title, "", "", millis, url, "", "c", "e"));
        c.close();
    }

    private long count(String where) {
        return DatabaseUtils.queryNumEntries(db.getDatabase(), "entries", where);
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and then running 50 ms of main-looper time, so at
     * least 5 s of real time. It returns quietly on timeout, so every caller asserts after it.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            // The sleep lets background loads finish, and idleFor then runs what they posted to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private RecyclerView list() {
        return a.getCurrentEntryListFragmentPage().getView().findViewById(R.id.entry_list);
    }

    // Starts on All items, or on tab of seeded category 0 (News), 1 (Blog) ...
    private void start(int tab, int rows) throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(tab);
        // Waits for at least this many laid-out children, not for an exact count.
        waitFor(() -> list().getChildCount() >= rows);
    }

    private AlertDialog press(int row) {
        // row is a child index among the laid-out views, not an adapter position.
        list().getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String label(AlertDialog menu, int item) {
        return String.valueOf(menu.getListView().getAdapter().getItem(item));
    }

    private void pick(int row, int item) {
        shadowOf(press(row)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int titleColor() {
        return ((TextView) list().getChildAt(0).findViewById(R.id.titleTextView)).getCurrentTextColor();
    }

    @Test
    public void togglesReadAndBookmarkOfEveryRowOfTheUrl() throws Exception {
        // Same title and URL in two feeds, so an action applied by URL must change both rows. The
        // counts below expect 2.
        add(0, "Shared <b>post</b>", now, "https://e.com/s");
        add(1, "Shared <b>post</b>", now, "https://e.com/s");
        start(0, 1);
        AlertDialog menu = press(0);
        // The menu title has the title's tags stripped.
        assertEquals("Shared post", shadowOf(menu).getTitle());
        assertEquals("Mark as read", label(menu, 0));
        assertEquals("Bookmark", label(menu, 1));
        // Closed unchosen so the labels are checked before anything changes.
        menu.dismiss();

        // Captured while unread, so the waits below can see the color change and change back.
        int unreadColor = titleColor();
        pick(0, 0);
        waitFor(() -> titleColor() != unreadColor);
        assertNotEquals(unreadColor, titleColor());
        // One pick marked both rows of the URL read.
        assertEquals(0, count("unread = 1"));
        pick(0, 1);
        waitFor(() -> list().getChildAt(0).findViewById(R.id.bookmark).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.bookmark).getVisibility());
        assertEquals(2, count("bookmark = 1"));
        menu = press(0);
        assertEquals("Mark as unread", label(menu, 0));
        assertEquals("Remove bookmark", label(menu, 1));
        // The menu labels flipped, so item 0 now marks the rows unread again.
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> titleColor() == unreadColor);
        assertEquals(unreadColor, titleColor());
        assertEquals(2, count("unread = 1"));

        // Bookmarks (drawer row 2) holds it; removing the bookmark there empties that list
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        drawer.closeDrawer(GravityCompat.START, false);
        // Two entries are bookmarked but the Bookmarks list shows a single row for their shared
        // URL.
        waitFor(() -> a.getCurrentEntryListFragmentPage().get_Id() == 2 && list().getChildCount() == 1);
        assertEquals(2, a.getCurrentEntryListFragmentPage().get_Id());
        assertEquals(1, list().getAdapter().getItemCount());
        pick(0, 1);
        waitFor(() -> list().getAdapter().getItemCount() == 0);
        assertEquals(0, list().getAdapter().getItemCount());
        // Removing the bookmark from that one row clears it on both entries.
        assertEquals(0, count("bookmark = 1"));
    }

    @Test
    public void markAboveReadMarksOnlyTheRowsAboveInTheSortOrder() throws Exception {
        for (int i = 1; i <= 4; i++) {
            // P1 is the newest (1 min old) and P4 the oldest (4 min old).
            add(0, "P" + i, now - i * 60000, "https://e.com/" + i);
        }
        // In the Blog feed, so it is outside the News tab and must stay unread.
        add(1, "Other", now - 10 * 60000, "https://e.com/o");
        PrefUtils.setIsOldestFirst(app, true);
        start(1, 4); // News, oldest first: P4 P3 P2 P1
        // Item 2 on P2 marks only the rows above it (P4 and P3), not the pressed row itself.
        pick(2, 2);
        assertEquals(2, count("unread = 0"));
        assertEquals(2, count("unread = 0 AND title IN ('P4', 'P3')"));
    }

    @Test
    public void shareSendsTitleAndUrlAndOpenInBrowserViewsTheUrl() throws Exception {
        add(0, "News", now, "https://e.com/n");
        start(0, 1);
        // Item 3 opens the share grid, and item 4 opens the URL.
        pick(0, 3);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.share_grid);
        assertEquals(4, grid.getAdapter().getCount());
        // Grid position 0 sends straight to one fixed package, with no chooser.
        grid.performItemClick(null, 0, 0);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("News", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("News https://e.com/n", sent.getStringExtra(Intent.EXTRA_TEXT));

        pick(0, 3);
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.share_grid);
        // Position 3 wraps the same send in a system chooser, with the send intent in
        // EXTRA_INTENT.
        grid.performItemClick(null, 3, 3);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("News https://e.com/n", sent.getStringExtra(Intent.EXTRA_TEXT));

        pick(0, 4);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://e.com/n", view.getDataString());
    }

    @Test
    public void markAllAsReadAsksThenMarksThisList() throws Exception {
        add(0, "A", now, "https://e.com/a");
        add(1, "B", now, "https://e.com/b");
        // Unread-only mode, so rows drop out of the list once they are read.
        PrefUtils.setViewMode(app, "unread");
        // Tab 1 is News, which holds A only. B belongs to Blog.
        start(1, 1);
        a.mToolbar.getMenu().performIdentifierAction(R.id.action_mark_all_as_read, 0);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("News", ((TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        // Cancelling leaves both entries unread.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("unread = 1"));

        a.mToolbar.getMenu().performIdentifierAction(R.id.action_mark_all_as_read, 0);
        ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list().getAdapter().getItemCount() == 0);
        assertEquals(0, list().getAdapter().getItemCount());
        // Only the entries of this tab's list are marked. B in the other category stays unread.
        assertEquals(1, count("unread = 1 AND title = 'B'"));
        assertEquals(1, count("unread = 1"));

        // The list is empty now, so no new confirmation is shown and the latest dialog is still
        // the old one.
        a.mToolbar.getMenu().performIdentifierAction(R.id.action_mark_all_as_read, 0);
        assertSame(ask, ShadowDialog.getLatestDialog());
    }
}
