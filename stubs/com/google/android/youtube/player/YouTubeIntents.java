package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API, which no reachable registry serves. It holds the one
 * member the app calls: an intent that views the channel's page.
 */
public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    public static Intent createChannelIntent(Context context, String channelId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + channelId));
    }
}
