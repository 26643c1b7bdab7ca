package com.mivezo.songs.and.wallpapers;

/**
 * Fills the owner's track info fields and opens dialog 2 after removing dialog 3.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audioplayer_1595340150_b3c2dfe252 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audioplayer_1595340150_b3c2dfe252 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
