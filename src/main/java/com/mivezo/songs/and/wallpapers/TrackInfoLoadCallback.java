/*
 * Handles a finished track-info lookup by first clearing the owner's trackInfoTask and
 * pendingTrackInfoItem references, then building the dialog content from the item's title and
 * description plus artist, album and year from the result.
 */
package com.mivezo.songs.and.wallpapers;

/**
 * Fills the owner's track info fields and opens the track info dialog after removing the
 * getting-track-info progress dialog.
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
		owner.removeDialog(Audioplayer_1595340150_b3c2dfe252.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		// A null result blanks the three fields, because the owner keeps them between uses and
		// would otherwise show the previous track's values.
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
		// Scrolling restarts at the top for each newly shown track.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1595340150_b3c2dfe252.DIALOG_TRACK_INFO_ID);
	}
}
