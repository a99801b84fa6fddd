package com.privoto.acc;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio450415 activity;
	TrackInfoErrorRunnable(Audio450415 a) {
		activity = a;
	}
	@Override
	public final void run() {
		// Dialog 3 is dismissed and a toast is shown; the trackInfo fields are left as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
