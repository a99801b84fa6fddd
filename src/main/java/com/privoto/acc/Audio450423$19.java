package com.privoto.acc;

import android.widget.Toast;

final class Audio450423$19 implements Runnable {
	final Audio450421 owner;

	Audio450423$19(Audio450421 audio450421) {
		owner = audio450421;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
