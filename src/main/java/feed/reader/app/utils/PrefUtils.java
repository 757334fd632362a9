/*
 * Reads and writes the app's settings and small pieces of state in the default SharedPreferences
 * file, one static getter or setter per key. Every accessor goes through getSharedPreferences, so
 * all methods share one store, and a value written by a setter is what the matching getter returns
 * afterwards. Each call is wrapped in try/catch: a failure is logged through Timber and the getter
 * returns a fixed fallback instead of throwing. Some keys are built per feed or per category by
 * appending an id to a prefix. Callers can observe changes through the register and unregister
 * listener methods.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import feed.reader.app.R;
import feed.reader.app.enums.Theme;

import timber.log.Timber;

public class PrefUtils {

	// Preferences names
	public static final String PREF_VIEW_MODE = "view_mode";

	/**
	 * Holds a string, not a boolean; isAutoSync treats SYNC_ENABLE and SYNC_WIFI_ONLY as the
	 * values that mean automatic sync is on.
	 */
	public final static String PREF_SYNCHRONIZATION = "synchronization";
	public final static String SYNC_WIFI_ONLY = "WIFI_ONLY";
	/**
	 * Private, yet it is both the default returned by synchronization when nothing is stored and
	 * one of the two values isAutoSync accepts.
	 */
	private static final String SYNC_ENABLE = "SYNC_ENABLE";
	public static final String PREF_TOOLBAR_CLICKED = "toolbar_clicked";
	public static final String PREF_SYNC_INTERVAL = "sync_interval";
	public static final String PREF_COMPACT_LAYOUT = "compact_layout";


    public static final String PREF_APP_THEME = "theme_app";

	public static final String PREF_OLDEST_FIRST = "oldest_first";
	public static final String PREF_NOTIFICATIONS_RINGTONE = "notifications_ringtone";
	public static final String PREF_ITEMS_STORAGE_LIMIT = "items_storage_limit";
	public static final String PREF_ENTRY_DETAIL_FONT_SIZE = "entry_detail_font_size";
	public static final String PREF_YOUTUBE_PLAYER_OPTIONS = "youtube_player_options";

	public static final String PREF_GLOBAL_REFRESH = "global_refresh";

	private static final String PREF_IS_POPUP_APP_RATER = "is_popup_app_rater";
	private static final String PREF_IS_DISABLE_APP_RATER = "is_disable_app_rater";
	private static final String PREF_APP_RATER_LAUNCH_COUNT = "app_rater_launch_count";
	private static final String PREF_APP_RATER_DATE_FIRST_LAUNCH = "app_rater_date_first_launch";

	private static final String PREF_APP_FIRST_TIME_DATABASE = "app_first_time_database_1";
	private static final String PREF_APP_FIRST_TIME_SYNCING = "app_first_time_syncing";

	private static final String PREF_YOUTUBE_TERMS_AND_PRIVACY = "youtube_terms_and_privacy";
	private static final String PREF_IS_SYNCING = "is_syncing";
	private static final String PREF_SYNC_ON_STARTUP = "sync_on_startup";
	private static final String PREF_NOTIFICATIONS_NEW_UNREAD = "notifications_new_unread_articles";
	private static final String PREF_NOTIFICATIONS_VIBRATE = "notifications_vibrate";
	private static final String PREF_NOTIFICATIONS_LED = "notifications_led";
	private static final String PREF_LAST_UNREAD_ENTRIES_COUNT = "last_unread_count";
	private static final String PREF_ENTRY_LIST_ITEMS_LIMIT = "entry_list_items_limit";
	/**
	 * The feed id is appended with no separator, so feedId 12 reads and writes the key
	 * "selected_entry12", giving one stored entry per feed.
	 */
	private static final String PREF_SELECTED_ENTRY = "selected_entry";
	private static final String PREF_LAST_NAV_DRAWER_POSITION = "last_nav_drawer_position";
	/**
	 * This prefix and the next end in an underscore, so categoryId 7 becomes the key
	 * "is_category_refreshed_7" and feedId 7 becomes "is_feed_refreshed_7".
	 */
	private static final String PREF_IS_CATEGORY_REFRESHED = "is_category_refreshed_";
	private static final String PREF_IS_FEED_REFRESHED = "is_feed_refreshed_";

	private static final String PREF_USE_VOLUME_KEYS = "use_volume_keys";

	private static final String PREF_SHOW_ITEM_THUMBNAIL = "show_item_thumbnail";


	private static final String PREF_HARDWARE_ACCELERATION = "hardware_acceleration";


    /**
     * Private so the class is used only through its static methods and is never instantiated.
     */
    private PrefUtils() {
    }

    /**
     * Looked up again on every call rather than cached, so any Context can be passed and every
     * accessor resolves to the same default preferences file.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


    // method to display popup app rater.
    public static boolean isPopupAppRater(Context context) {
		try {
			// The second argument is the default used when the key was never written. If the key
			// holds a value of another type, getBoolean throws ClassCastException; the catch below
			// logs it and the fallback after the block is returned.
			return getSharedPreferences(context).getBoolean(PREF_IS_POPUP_APP_RATER, true);
		} catch (Exception e) {
			Timber.e("isPopupAppRater() error= %s", e.getMessage());
		}
		return true;
    }

    public static void setIsPopupAppRater(Context context, boolean is) {
		try {
			// apply() updates the in-memory value at once and writes to disk in the background, so
			// an immediate read sees the new value and the setter never blocks. Failures are only
			// logged.
			getSharedPreferences(context).edit().putBoolean(PREF_IS_POPUP_APP_RATER, is).apply();
		} catch (Exception e) {
			Timber.e("setIsPopupAppRater() error= %s", e.getMessage());
		}
    }

    public static boolean isDisableAppRater(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_IS_DISABLE_APP_RATER, false);
		} catch (Exception e) {
			Timber.e("isDisableAppRater() error= %s", e.getMessage());
		}
		return true;
    }

    // if you don't want to display app rater popup.
    public static void setIsDisableAppRater(Context context, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_IS_DISABLE_APP_RATER, is).apply();
		} catch (Exception e) {
			Timber.e("setIsDisableAppRater() error= %s", e.getMessage());
		}
    }

    // num of launches counted for the app rater popup.
    public static long getAppRaterLaunchCount(Context context) {
		try {
			// Stored as a long and starts at 0 when never written. Nothing here increments it; a
			// caller must read it, add to it and write it back with setAppRaterLaunchCount.
			return getSharedPreferences(context).getLong(PREF_APP_RATER_LAUNCH_COUNT, 0);
		} catch (Exception e) {
			Timber.e("getAppRaterLaunchCount() error= %s", e.getMessage());
		}
        return 0;
    }

    public static void setAppRaterLaunchCount(Context context, long value) {
		try {
			getSharedPreferences(context).edit().putLong(PREF_APP_RATER_LAUNCH_COUNT, value).apply();
		} catch (Exception e) {
			Timber.e("setAppRaterLaunchCount() error= %s", e.getMessage());
		}
    }

    public static long getAppRaterDateFirstLaunch(Context context) {
		try {
			// Returns 0 until setAppRaterDateFirstLaunch stores a value; the stored long is passed
			// back unchanged.
			return getSharedPreferences(context).getLong(PREF_APP_RATER_DATE_FIRST_LAUNCH, 0);
		} catch (Exception e) {
			Timber.e("getAppRaterDateFirstLaunch() error= %s", e.getMessage());
		}
        return 0;
    }

    public static void setAppRaterDateFirstLaunch(Context context, long value) {
		try {
			getSharedPreferences(context).edit().putLong(PREF_APP_RATER_DATE_FIRST_LAUNCH, value).apply();
		} catch (Exception e) {
			Timber.e("setAppRaterDateFirstLaunch() error= %s", e.getMessage());
		}
    }


    //Check is first time app installed.
    public static boolean isAppFirstTimeDatabase(Context context) {
		try {
			// Defaults to true, so this reads true until some caller stores false through
			// setAppFirstTimeDatabase.
			return getSharedPreferences(context).getBoolean(PREF_APP_FIRST_TIME_DATABASE, true);
		} catch (Exception e) {
			Timber.e("isAppFirstTimeDatabase() error= %s", e.getMessage());
		}
        return true;
    }

    public static void setAppFirstTimeDatabase(Context context, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_APP_FIRST_TIME_DATABASE, is).apply();
		} catch (Exception e) {
			Timber.e("setAppFirstTimeDatabase() error= %s", e.getMessage());
		}
    }

    //Check is first time app is syncing.
    public static boolean isAppFirstTimeSyncing(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_APP_FIRST_TIME_SYNCING, true);
		} catch (Exception e) {
			Timber.e("isAppFirstTimeSyncing() error= %s", e.getMessage());
		}
		return true;
    }

    public static void setAppFirstTimeSyncing(Context context, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_APP_FIRST_TIME_SYNCING, is).apply();
		} catch (Exception e) {
			Timber.e("setAppFirstTimeSyncing() error= %s", e.getMessage());
		}
    }

	//Check is youtube Terms and privacy accepted
	public static boolean isYoutubeTermsAccepted(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_YOUTUBE_TERMS_AND_PRIVACY, false);
		} catch (Exception e) {
			Timber.e("isYoutubeTermsAccepted() error= %s", e.getMessage());
		}
		return true;
	}

	public static void setAcceptYoutubeTerms(Context context) {
		try {
			// Only ever writes true; no method in this class stores false for this key, so once
			// accepted it stays accepted.
			getSharedPreferences(context).edit().putBoolean(PREF_YOUTUBE_TERMS_AND_PRIVACY, true).apply();
		} catch (Exception e) {
			Timber.e("setAcceptYoutubeTerms() error= %s", e.getMessage());
		}
	}



    //Check is network updates are enable.
    public static String synchronization(Context context) {
		try {
			// Returns the stored string as is; any value other than the two sync constants passes
			// through unchanged and is left for callers to interpret.
			return getSharedPreferences(context).getString(PREF_SYNCHRONIZATION, SYNC_ENABLE);
		} catch (Exception e) {
			Timber.e("synchronization() error= %s", e.getMessage());
		}
		return SYNC_ENABLE;
    }

    //Check is auto sync enable
    public static boolean isAutoSync(Context context) {
		try {
			// synchronization is called twice, so the store is read twice. With nothing stored the
			// first comparison matches SYNC_ENABLE and the result is true; a stored value equal to
			// neither constant gives false.
			return synchronization(context).equals(SYNC_ENABLE)
				|| synchronization(context).equals(SYNC_WIFI_ONLY);
		} catch (Exception e) {
			Timber.e("isAutoSync() error= %s", e.getMessage());
		}
		return true;
    }


    public static void setIsSyncing(Context context, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_IS_SYNCING, is).apply();
		} catch (Exception e) {
			Timber.e("setIsSyncing() error= %s", e.getMessage());
		}
    }

    // Sync on device start up
    public static boolean isSyncOnStartup(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_SYNC_ON_STARTUP, true);
		} catch (Exception e) {
			Timber.e("isSyncOnStartup() error= %s", e.getMessage());
		}
		return true;
    }

    // Interval ( Hour time )
    public static String getSyncInterval(Context context) {
		try {
			// The interval is kept as a string, not a number, so callers must parse it; both the
			// default and the fallback are "3600000".
			return getSharedPreferences(context).getString(PREF_SYNC_INTERVAL, "3600000");
		} catch (Exception e) {
			Timber.e("getSyncInterval() error= %s", e.getMessage());
		}
		return "3600000";
    }

    //Notification on news articles.
    public static boolean isNotificationEnabled(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_NOTIFICATIONS_NEW_UNREAD, true);
		} catch (Exception e) {
			Timber.e("isNotificationEnabled() error= %s", e.getMessage());
		}
		return true;
    }

    //Notification sound.
    public static String getNotificationRingtone(Context context){
		try {
        	// The default is null, so with no ringtone chosen, or after an error, callers receive
        	// null and must handle it.
        	return getSharedPreferences(context).getString(PREF_NOTIFICATIONS_RINGTONE, null);
		} catch (Exception e) {
			Timber.e("getNotificationRingtone() error= %s", e.getMessage());
		}
		return null;
    }

    public static boolean isNotificationVibrate(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_NOTIFICATIONS_VIBRATE, false);
		} catch (Exception e) {
			Timber.e("isNotificationVibrate() error= %s", e.getMessage());
		}
		return false;
    }

    public static boolean isNotificationLED(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_NOTIFICATIONS_LED, false);
		} catch (Exception e) {
			Timber.e("isNotificationLED() error= %s", e.getMessage());
		}
		return false;
    }

    /**
     * synchronized on the PrefUtils class, so it is serialized with the other synchronized
     * accessors here, but not with the unsynchronized ones.
     */
    public static synchronized int getLastUnreadEntriesCount(Context context) {
		try {
        	return getSharedPreferences(context).getInt(PREF_LAST_UNREAD_ENTRIES_COUNT, 0);
		} catch (Exception e) {
			Timber.e("getLastUnreadEntriesCount() error= %s", e.getMessage());
		}
		return 0;
    }

    public static synchronized void setLastUnreadEntriesCount(Context context, int value) {
		try {
			getSharedPreferences(context).edit().putInt(PREF_LAST_UNREAD_ENTRIES_COUNT, value).apply();
		} catch (Exception e) {
			Timber.e("setLastUnreadEntriesCount() error= %s", e.getMessage());
		}
    }

    public static synchronized int getEntryListItemsLimit(Context context) {
		try {
			// Returns 50 both when the key is unset and when reading fails, so callers always get
			// a usable limit.
			return getSharedPreferences(context).getInt(PREF_ENTRY_LIST_ITEMS_LIMIT, 50);
		} catch (Exception e) {
			Timber.e("getEntryListItemsLimit() error= %s", e.getMessage());
		}
        return 50;
    }

    public static synchronized void setEntryListItemsLimit(Context context, int value) {
		try {
			getSharedPreferences(context).edit().putInt(PREF_ENTRY_LIST_ITEMS_LIMIT, value).apply();
		} catch (Exception e) {
			Timber.e("setEntryListItemsLimit() error= %s", e.getMessage());
		}
    }

	public static int getSelectedEntryId(Context context, long feedId) {
		try {
			// Reads the per-feed key built as described for PREF_SELECTED_ENTRY, and returns 0 for
			// a feed that never had an entry stored.
			return getSharedPreferences(context).getInt(PREF_SELECTED_ENTRY + feedId, 0);
		} catch (Exception e) {
			Timber.e("getSelectedEntryId() error= %s", e.getMessage());
		}
		return 0;
	}

	public static synchronized void setSelectedEntryId(Context context, long feedId, int entryId) {
		try {
			getSharedPreferences(context).edit().putInt(PREF_SELECTED_ENTRY + feedId, entryId).apply();
		} catch (Exception e) {
			Timber.e("setSelectedEntryId() error= %s", e.getMessage());
		}
	}

    public static synchronized int getLastNavDrawerPosition(Context context) {
		try {
			// The default position is 1, not 0, so a first launch reports position 1.
			return getSharedPreferences(context).getInt(PREF_LAST_NAV_DRAWER_POSITION, 1);
		} catch (Exception e) {
			Timber.e("getLastNavDrawerPosition() error= %s", e.getMessage());
		}
		return 1;
    }

    public static void setLastNavDrawerPosition(Context context, int value) {
		try {
			getSharedPreferences(context).edit().putInt(PREF_LAST_NAV_DRAWER_POSITION, value).apply();
		} catch (Exception e) {
			Timber.e("setLastNavDrawerPosition() error= %s", e.getMessage());
		}
	}

	public static String getAppTheme(Context context) {
		try {
			// Stores the enum's name() string, not an ordinal; with nothing saved it returns
			// "PURPLE", the name of Theme.PURPLE.
			return getSharedPreferences(context).getString(PREF_APP_THEME, Theme.PURPLE.name());
		} catch (Exception e) {
			Timber.e("getAppTheme() error= %s", e.getMessage());
		}
		return Theme.PURPLE.name();
	}

	public static void setAppTheme(Context context, Theme theme) {
		try {
			// A null theme makes theme.name() throw; the catch logs it and nothing is written.
			getSharedPreferences(context).edit().putString(PREF_APP_THEME, theme.name()).apply();
		} catch (Exception e) {
			Timber.e("setAppTheme() error= %s", e.getMessage());
		}
	}

	public static boolean isCategoryRefreshed(Context context, long categoryId) {
		try {
			// Each category has its own flag, and an id never written reads false.
			return getSharedPreferences(context).getBoolean(PREF_IS_CATEGORY_REFRESHED + categoryId, false);
		} catch (Exception e) {
			Timber.e("isCategoryRefreshed() error= %s", e.getMessage());
		}
		return true;
	}

	public static void setIsCategoryRefreshed(Context context, long categoryId, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_IS_CATEGORY_REFRESHED + categoryId, is).apply();
		} catch (Exception e) {
			Timber.e("setIsCategoryRefreshed() error= %s", e.getMessage());
		}
	}

	public static boolean isFeedRefreshed(Context context, long feedId) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_IS_FEED_REFRESHED + feedId, false);
		} catch (Exception e) {
			Timber.e("isFeedRefreshed() error= %s", e.getMessage());
		}
		return true;
	}

	public static void setIsFeedRefreshed(Context context, long feedId, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_IS_FEED_REFRESHED + feedId, is).apply();
		} catch (Exception e) {
			Timber.e("setIsFeedRefreshed() error= %s", e.getMessage());
		}
	}

	public static void globalRefresh(Context context) {
		// Reads the current flag and writes its opposite, so every call changes the stored value.
		// A registered change listener therefore sees the key change on each call, whatever its
		// previous value. The read and the write are two separate steps.
		boolean shouldGlobalRefresh = !isGlobalRefresh(context);
        setGlobalRefresh(context, shouldGlobalRefresh);
	}

	//Its global refresh boolean values
	//Get and set method for refresh.
	private static boolean isGlobalRefresh(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_GLOBAL_REFRESH, false);
		} catch (Exception e) {
			Timber.e("isGlobalRefresh() error= %s", e.getMessage());
		}
		return false;
	}

	private static void setGlobalRefresh(Context context, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_GLOBAL_REFRESH, is).apply();
		} catch (Exception e) {
			Timber.e("setGlobalRefresh() error= %s", e.getMessage());
		}
	}


	// toolbar clicked
	public static boolean isToolbarClicked(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_TOOLBAR_CLICKED, false);
		} catch (Exception e) {
			Timber.e("isToolbarClicked() error= %s", e.getMessage());
		}
		return false;
	}

	public static void setToolbarClicked(Context context, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_TOOLBAR_CLICKED, is).apply();
		} catch (Exception e) {
			Timber.e("setToolbarClicked() error= %s", e.getMessage());
		}
	}


    //Check is compact layout.
    public static boolean isCompactLayout(Context context) {
		try {
			// When the user has not chosen, the default comes from a boolean resource, so the
			// result follows the device's resource configuration. A stored value always overrides
			// it.
			boolean is320dpWidth = context.getResources().getBoolean(R.bool.smallest_screen_width_320dp);
			return getSharedPreferences(context).getBoolean(PREF_COMPACT_LAYOUT, is320dpWidth);
		} catch (Exception e) {
			Timber.e("isCompactLayout() error= %s", e.getMessage());
		}
        return true;
    }

    public static void setCompactLayout(Context context, boolean is) {
		try {
			getSharedPreferences(context).edit().putBoolean(PREF_COMPACT_LAYOUT, is).apply();
		} catch (Exception e) {
			Timber.e("setCompactLayout() error= %s", e.getMessage());
		}
    }

    //Check is oldest first.
    public static boolean isOldestFirst(Context context) {
		try {
			// PrefUtils.PREF_OLDEST_FIRST is the same constant as the bare name; the class prefix
			// makes no difference.
			return getSharedPreferences(context).getBoolean(PrefUtils.PREF_OLDEST_FIRST, false);
		} catch (Exception e) {
			Timber.e("isOldestFirst() error= %s", e.getMessage());
		}
		return false;
    }

    public static void setIsOldestFirst(Context context, boolean is){
		try {
			getSharedPreferences(context).edit().putBoolean(PrefUtils.PREF_OLDEST_FIRST, is).apply();
		} catch (Exception e) {
			Timber.e("setIsOldestFirst() error= %s", e.getMessage());
		}
    }

    public static boolean useVolumeKeysToNavigate(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_USE_VOLUME_KEYS, false);
		} catch (Exception e) {
			Timber.e("useVolumeKeysToNavigate() error= %s", e.getMessage());
		}
		return false;
    }

	public static boolean isShowArticleThumbnail(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_SHOW_ITEM_THUMBNAIL, true);
		} catch (Exception e) {
			Timber.e("isShowArticleThumbnail() error= %s", e.getMessage());
		}
		return true;
	}

	public static String getViewMode(Context context) {
		try {
			// Any string passed to setViewMode is stored without checking, and "all_entries" is
			// returned when nothing is stored.
			return getSharedPreferences(context).getString(PREF_VIEW_MODE, "all_entries");
		} catch (Exception e) {
			Timber.e("getViewMode() error= %s", e.getMessage());
		}
		return "all_entries";
	}

	public static void setViewMode(Context context, String viewMode) {
		try {
			getSharedPreferences(context).edit().putString(PREF_VIEW_MODE, viewMode).apply();
		} catch (Exception e) {
			Timber.e("setViewMode() error= %s", e.getMessage());
		}
	}

	public static String getItemsStorageLimit(Context context) {
		try {
			// Like the sync interval, this limit is a string ("300" by default), which callers
			// must parse.
			return getSharedPreferences(context).getString(PREF_ITEMS_STORAGE_LIMIT, "300");
		} catch (Exception e) {
			Timber.e("getItemsStorageLimit() error= %s", e.getMessage());
		}
		return "300";
	}

	public static String getEntryDetailFontSize(Context context) {
		try {
			// Stored as a string; setEntryDetailFontSize writes any string as given, and "2" is
			// returned when nothing is stored.
			return getSharedPreferences(context).getString(PREF_ENTRY_DETAIL_FONT_SIZE, "2");
		} catch (Exception e) {
			Timber.e("getEntryDetailFontSize() error= %s", e.getMessage());
		}
		return "2";
	}

	public static void setEntryDetailFontSize(Context context, String size) {
		try {
			getSharedPreferences(context).edit().putString(PREF_ENTRY_DETAIL_FONT_SIZE, size).apply();
		} catch (Exception e) {
			Timber.e("setEntryDetailFontSize() error= %s", e.getMessage());
		}
	}

	public static String getYouTubePlayerOption(Context context) {
		try {
			// Returns the stored option string, or "0" when nothing is stored or reading fails.
			return getSharedPreferences(context).getString(PREF_YOUTUBE_PLAYER_OPTIONS, "0");
		} catch (Exception e) {
			Timber.e("getYouTubePlayerOption() error= %s", e.getMessage());
		}
		return "0";
	}

	public static boolean isHardwareAccelerated(Context context) {
		try {
			return getSharedPreferences(context).getBoolean(PREF_HARDWARE_ACCELERATION, true);
		} catch (Exception e) {
			Timber.e("isHardwareAccelerated() error= %s", e.getMessage());
		}
		return true;
	}


    public static void registerOnSharedPreferenceChangeListener(
            Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		try {
			// Registers the listener on the same default file every accessor uses, so it hears
			// writes from every setter here, including globalRefresh's toggle.
			getSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
		} catch (Exception e) {
			Timber.e("registerOnSharedPreferenceChangeListener() error= %s", e.getMessage());
		}
    }

    public static void unregisterOnSharedPreferenceChangeListener(
            Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		try {
			// Removes the listener that was added through
			// registerOnSharedPreferenceChangeListener; callers should pass the same instance they
			// registered.
			getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
		} catch (Exception e) {
			Timber.e("unregisterOnSharedPreferenceChangeListener() error= %s", e.getMessage());
		}
    }
}
