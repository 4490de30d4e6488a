package com.dralerio.lagureggaebarat;

import android.content.Context;

/**
 * The user's playback preferences; streaming is the only player type there is.
 */
public class PodcastPreferences {

    /**
     * Ignores the context, so the answer is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
