/*
 * Supplies the player type a context should use; the context is never read and the answer never
 * varies.
 */
package com.privoto.acc;

import android.content.Context;

final class PodcastPreferences
{
    /**
     * No screen of this app offers another player, so every screen streams.
     */
    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
