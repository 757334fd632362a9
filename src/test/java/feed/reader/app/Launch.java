/*
 * Starts MainActivity under Robolectric as a real launch would and reports what ends up on screen.
 * A receiver counts SYNC_FINISH broadcasts, every service the activity queued is started by hand,
 * and the main looper is idled until each one has reported its finish or about 30 seconds have
 * passed. The toolbar title, visible tabs, drawer rows, list rows or empty text are then printed,
 * and the window is drawn into a PNG. idle drains the main looper after a sleep, and find locates
 * the drawer's ListView in the view tree.
 */
package feed.reader.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import feed.reader.app.ui.MainActivity;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, run with `mvn -B test -Dtest=Launch`: starts the launcher activity as
 * Android would, runs the services it asked for, then prints the screen and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger finished = new AtomicInteger();
        // Registered before the activity starts, so no finish broadcast sent during startup is
        // missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.incrementAndGet();
            }
        }, new IntentFilter("SYNC_FINISH"));

        // setup() creates, starts, resumes and shows the activity, so its views exist and are laid
        // out before they are read.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);

        // Run each service the app asked to start, as the system would, and wait for its end.
        int started = 0;
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // The started intent names its component; loading that class by name lets buildService
            // create the real service.
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // ++started gives the commands start ids 1, 2, … and leaves started equal to the
            // number of services run.
            Robolectric.buildService(type, service).create().startCommand(0, ++started);
        }
        // Stops once the finish count reaches the number of services started, or after 600 rounds
        // of 50 ms, about 30 seconds.
        for (int i = 0; i < 600 && finished.get() < started; i++) {
            idle(50);
        }
        idle(1000);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder tabTitles = new StringBuilder();
        // Tabs are read only while the TabLayout is visible; a hidden one prints a bare "Tabs:"
        // line.
        for (int i = 0; tabs.getVisibility() == View.VISIBLE && i < tabs.getTabCount(); i++) {
            tabTitles.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        System.out.println("Tabs:" + tabTitles);
        ListView drawer = find(activity.findViewById(R.id.navigation_drawer), ListView.class);
        // The count includes the drawer's header and footer, whose items were added as null and
        // are skipped below; isItemChecked takes the same index, so the header is index 0.
        for (int i = 0; drawer != null && i < drawer.getAdapter().getCount(); i++) {
            Object row = drawer.getAdapter().getItem(i);
            if (row != null) {
                System.out.println("Drawer: " + row + (drawer.isItemChecked(i) ? " (checked)" : ""));
            }
        }
        RecyclerView list = activity.findViewById(R.id.entry_list);
        View empty = activity.findViewById(R.id.empty_view);
        // The empty text is printed only for a missing or empty adapter.
        if (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) {
            System.out.println("List: " + ((TextView) empty).getText());
        }
        // Only children that are attached are counted, so just the rows laid out on screen are
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleTextView);
            System.out.println("Row: " + title.getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/launch.png " + screen.getWidth() + "x" + screen.getHeight());
    }

    /**
     * The sleep gives background threads time to post their work, and idle then runs everything
     * queued on the main looper.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
