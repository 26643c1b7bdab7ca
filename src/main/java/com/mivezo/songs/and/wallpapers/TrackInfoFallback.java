/*
 * Replaces the getting-track-info progress dialog with the track info dialog, filling it from the
 * AudioItem alone.
 */
package com.mivezo.songs.and.wallpapers;

final class TrackInfoFallback implements Runnable {
	final Audioplayer_1595340150_b3c2dfe252 owner;
	final AudioItem item;

	TrackInfoFallback(Audioplayer_1595340150_b3c2dfe252 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1595340150_b3c2dfe252.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		// These fields live on the owner, so blanking them keeps the previous track's values from
		// showing.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1595340150_b3c2dfe252.DIALOG_TRACK_INFO_ID);
	}
}
