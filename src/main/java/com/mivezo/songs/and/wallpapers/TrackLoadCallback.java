package com.mivezo.songs.and.wallpapers;

/**
 * Callback that shows the track info dialog once a track loads, and keeps the page text for some
 * parse results.
 */
final class TrackLoadCallback implements TrackCallback {
	final Audioplayer_1595340150_b3c2dfe252 owner;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1595340150_b3c2dfe252 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		owner.showTrackInfoDialog(item, track);
	}
	
	@Override
	public final void onParseResult(String html, int result) {
		// keep the page text for these two result codes
		if (result == -3 || result == -1) {
			owner.lastBadHtml = html;
		}
	}
	

}
