/*
 * On a failed lookup, removes dialog 3 and shows a long toast on the owner screen.
 */
package com.privoto.acc;

import android.widget.Toast;

final class Audio450423_TrackInfoErrorRunnable implements Runnable {
	final Audio450421 owner;

	Audio450423_TrackInfoErrorRunnable(Audio450421 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
