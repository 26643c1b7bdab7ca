package com.mivezo.songs.and.wallpapers;

import android.widget.Toast;

/**
 * Runnable that removes the getting-track-info progress dialog and shows a long toast.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1595340150_b3c2dfe252 owner;

	TrackInfoErrorToast(Audioplayer_1595340150_b3c2dfe252 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1595340150_b3c2dfe252.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
