package com.mivezo.songs.and.wallpapers;

/**
 * Runnable that opens the same dialog with only the item's title and description, all other fields
 * empty.
 */
final class TrackInfoFallback implements Runnable {
	final Audioplayer_1595340150_b3c2dfe252 owner;
	final AudioItem item;

	TrackInfoFallback(Audioplayer_1595340150_b3c2dfe252 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
