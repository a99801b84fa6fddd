package com.privoto.acc;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio450415 activity;
	TrackInfoErrorRunnable(Audio450415 a) {
		activity = a;
	}
	@Override
	public final void run() {
		// The progress dialog is dismissed and a toast is shown; the trackInfo fields are left as
		// they were.
		activity.removeDialog(Audio450415.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
