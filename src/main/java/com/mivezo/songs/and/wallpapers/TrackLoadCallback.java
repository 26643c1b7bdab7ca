package com.mivezo.songs.and.wallpapers;

/**
 * Callback that shows the track info dialog once a track loads, and remembers the stream whose
 * status page could not be loaded or parsed.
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
	public final void onParseResult(String streamUri, int result) {
		// remember the stream whose status page could not be loaded or parsed
		if (result == ShoutcastInfoTask.RESULT_NOT_PARSED || result == ShoutcastInfoTask.RESULT_NOT_LOADED) {
			owner.lastBadHtml = streamUri;
		}
	}
	

}
