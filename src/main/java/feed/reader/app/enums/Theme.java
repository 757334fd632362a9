package feed.reader.app.enums;

import feed.reader.app.R;

/**
 * App themes. PrefUtils stores a theme by its name(), so keep the constant names; the order is
 * the order of the theme_titles array.
 */
public enum Theme {
    /**
     * A new constant needs a title in theme_titles at the same position. Renaming one makes a
     * stored choice no longer match a constant.
     */
    PURPLE(R.style.AppTheme_Purple, R.style.AppTheme_Purple_NoActionBar),
    BLUE(R.style.AppTheme_Blue, R.style.AppTheme_Blue_NoActionBar),
    GREEN(R.style.AppTheme_Green, R.style.AppTheme_Green_NoActionBar),
    DARK(R.style.AppTheme_Dark, R.style.AppTheme_Dark_NoActionBar);

    private final int style;
    private final int noActionBarStyle;

    Theme(int style, int noActionBarStyle) {
        this.style = style;
        this.noActionBarStyle = noActionBarStyle;
    }

    /**
     * The style for screens that use the theme's own action bar.
     */
    public int getStyle() {
        return style;
    }

    // For the screens that set their own Toolbar as the action bar
    public int getNoActionBarStyle() {
        return noActionBarStyle;
    }
}
