/*
 * Runs on a failed track info lookup for an Audio450415 screen. It needs only the activity.
 */
package com.privoto.acc;

import android.widget.Toast;

final class Audio450430_TrackInfoErrorRunnable implements Runnable {

    final Audio450415 outer;

    Audio450430_TrackInfoErrorRunnable(final Audio450415 outer) {
        this.outer = outer;
    }

    /**
     * Dismisses the progress dialog and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio450415.DIALOG_GETTING_TRACK_INFO);
        // A long toast, because no dialog remains to show the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
