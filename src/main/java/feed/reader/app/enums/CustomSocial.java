package feed.reader.app.enums;

import feed.reader.app.R;

/**
 * Share targets, in the order CustomShareAdapter shows them. ANDROID stays last: it has no
 * package and opens the system chooser.
 */
public enum CustomSocial {
    /**
     * The colours are ARGB with full alpha. The package names pick the app to share to.
     */
    FACEBOOK(R.drawable.ic_share_facebook, 0xFF3B5998, "com.facebook.katana"),
    TWITTER(R.drawable.ic_share_twitter, 0xFF1DA1F2, "com.twitter.android"),
    WHATSAPP(R.drawable.ic_share_whatsapp, 0xFF25D366, "com.whatsapp"),
    /**
     * No package: sharing goes through the system chooser.
     */
    ANDROID(R.drawable.ic_share_android, 0xFF757575, null);

    private final int icon;
    private final int iconColor;
    private final String packageName;

    CustomSocial(int icon, int iconColor, String packageName) {
        this.icon = icon;
        this.iconColor = iconColor;
        this.packageName = packageName;
    }

    public int getIcon() {
        return icon;
    }

    // ARGB colour of the circle behind the icon
    public int getIconColor() {
        return iconColor;
    }

    /**
     * Null only for ANDROID.
     */
    public String getPackageName() {
        return packageName;
    }
}
