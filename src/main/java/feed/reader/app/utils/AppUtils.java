package feed.reader.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.MenuItem;

import feed.reader.app.R;
import feed.reader.app.enums.Theme;
import feed.reader.app.ui.SettingsActivity;
import feed.reader.app.ui.fragments.ShareDialogFragment;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.MediaType;

import timber.log.Timber;

public class AppUtils {

    // Example Blogger blog and API key of the app's blog, searched by the list's SearchView.
    private static final String BLOGGER_BLOG_ID = "1000000000000000000";
    private static final String BLOGGER_API_KEY = "EXAMPLE_BLOGGER_API_KEY";

    private AppUtils() {
    }

    /**
     * Call before super.onCreate. noActionBar is for the screens that set a Toolbar as their
     * action bar.
     */
    public static void setAppTheme(Activity activity, boolean noActionBar) {
        Theme theme;
        try {
            theme = Theme.valueOf(PrefUtils.getAppTheme(activity));
        } catch (Exception e) {
            Timber.e("setAppTheme() error= %s", e.getMessage());
            // A missing or unknown stored theme name falls back to PURPLE.
            theme = Theme.PURPLE;
        }
        activity.setTheme(noActionBar ? theme.getNoActionBarStyle() : theme.getStyle());
    }

    public static boolean hasLollipop() {
        // Lollipop is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static Bundle createShareBundle(String title, String url, String imageUrl) {
        Bundle bundle = new Bundle();
        // ShareDialogFragment reads the "title" and "url" keys, so they must keep these names.
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putString("image_url", imageUrl);
        return bundle;
    }

    public static void contentShare(Activity activity, FragmentManager fragmentManager, Bundle bundle) {
        try {
            // show commits a transaction, which throws once the activity has saved its state. The
            // share is then dropped and only logged.
            ShareDialogFragment.newInstance(bundle).show(fragmentManager, "share");
        } catch (Exception e) {
            Timber.e("contentShare() error= %s", e.getMessage());
        }
    }

    /**
     * The bundle holds the app's link (MainActivity builds it).
     */
    public static void appShare(Activity activity, FragmentManager fragmentManager, Bundle bundle) {
        contentShare(activity, fragmentManager, bundle);
    }

    /**
     * The custom tabs library is not available, so links open in the browser.
     */
    public static void chromeCustomTabs(Activity activity, String url) {
        openExternalBrowser(activity, url);
    }

    public static void openExternalBrowser(Activity activity, String url) {
        // A null or empty url does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // With no app able to view the url, the exception is caught and nothing opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Timber.e("openExternalBrowser() error= %s", e.getMessage());
        }
    }

    public static void openSettingsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /**
     * Every theme's toolbar is coloured, so its icons are drawn white.
     */
    public static void tintMenuItemIcon(Context context, MenuItem menuItem) {
        Drawable icon = menuItem.getIcon();
        if (icon != null) {
            // mutate keeps the tint off other users of the same icon resource, whose drawables
            // otherwise share state.
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, Color.WHITE);
            menuItem.setIcon(icon);
        }
    }

    /**
     * @param progress true for the spinner's colour, false for its background
     * @return a colour resource id
     */
    public static int getSwipeRefreshColor(Context context, boolean progress) {
        // These are colour resource ids, not colour values; callers must resolve them.
        return progress ? R.color.swipe_refresh_progress : R.color.swipe_refresh_background;
    }

    public static int getPlaceholderColor(Context context) {
        return R.color.image_placeholder;
    }

    /**
     * Blogger API v3 search of the app's blog; the answer has the "items" layout parseJson reads.
     */
    public static String buildGoogleBlogPostSearchUrl(String query) {
        String encoded;
        try {
            // UTF-8 is always supported. A query of "rss feed" becomes "rss+feed", and a null
            // query ends as an empty q parameter.
            encoded = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
            encoded = "";
        }
        return String.format("https://www.googleapis.com/blogger/v3/blogs/%s/posts/search?q=%s&key=%s",
                BLOGGER_BLOG_ID, encoded, BLOGGER_API_KEY);
    }

    /**
     * The charset of the Content-Type header, or "" when none (or an unknown one) is given.
     */
    public static String getCharset(Headers headers) {
        // A malformed header makes MediaType.parse return null, and a header without a charset
        // parameter gives a null charset. Both cases return "".
        String contentType = headers.get("Content-Type");
        MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;
        Charset charset = mediaType != null ? mediaType.charset() : null;
        // For example, "text/xml; charset=ISO-8859-1" gives "ISO-8859-1".
        return charset != null ? charset.name() : "";
    }

    public static String getLanguageCode() {
        // Only the language part, such as "en" for an en_US device.
        return Locale.getDefault().getLanguage();
    }
}
