/*
 * Shows a list of audio tracks with player controls and drives a bound AudioService for playback
 * and a bound AudioCacheService for cached copies. In onCreate the playlist is either built
 * straight from resource arrays or, when it is expandable, requested from the PlaylistManager
 * service, whose broadcasts later hand it back through PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it, so these calls come
 * in pairs. State broadcasts from the player update the seek bar, time labels, title and
 * play/pause buttons. A background CacheSyncTask keeps each track's cache state in line with the
 * files on disk and with what is playing. Row context menus set ringtones after the permission
 * steps, share a track, show track info through async lookups and dialogs, and control downloads.
 */
package com.mivezo.songs.and.wallpapers;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from its own control buttons, and also serves as the row click and row
 * context-menu callback of the TrackListAdapter that updateTrackList creates.
 */
public class Audioplayer_1595340150_b3c2dfe252
		extends AndromoActivity
		implements
		View.OnClickListener,
		TrackListAdapter.RowListener,
		TrackListAdapter.RowMenuCallback {

	// -----------------------------------------------------------------------
	// Static state
	// -----------------------------------------------------------------------

	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog: 2 is the track info
	 * dialog and 3 is the indeterminate progress dialog shown while metadata is fetched.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Decides whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	// Color ARGB values 0xAARRGGBB
	private int primaryColor = 0xdfffffff;
	/**
	 * Both tints are replaced in applyControlColors. The primary tint colours play, pause, prev,
	 * next and the text views. The secondary tint colours the shuffle and repeat indicators while
	 * those modes are off.
	 */
	private int secondaryColor = 0xdfffffff;

	/**
	 * Registers three receivers in onStart and unregisters them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only between onStart and onStop, which is how onStart avoids registering it twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Set only when onToolbarSwatchReady gets a colour other than -1, and then used as the
	 * background of the controls bar.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setStatusText, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared with the no_track placeholder to decide whether a new text
	 * may replace it.
	 */
	private String statusText;

	// -----------------------------------------------------------------------
	// Audio
	// -----------------------------------------------------------------------

	volatile String lastBadHtml;

	/**
	 * Taken from the binder's serviceRef when the connection comes up and set to null in
	 * onDestroy. Almost every caller checks it for null first, because it stays null until the
	 * bind completes.
	 */
	private AudioService audioService;

	/**
	 * Set true on connect and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Guards against a second bindService call from onStart while an earlier bind (from onStart or
	 * playTrackAt) has not yet connected. onStop unbinds if either flag is set.
	 */
	private boolean serviceBindRequested = false;
	// -----------------------------------------------------------------------
	// Playlist
	// -----------------------------------------------------------------------

	private Playlist playlist;
	/**
	 * True when the resource track list has to be expanded by the PlaylistManager. It decides
	 * whether onStop saves the list, whether onRestart reloads it, and it is saved in the instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next hand-over of the playlist to a connected service plays track 0 and
	 * clears the flag. autoPlayTrack takes precedence over it in both places.
	 */
	private boolean playlistRefreshPending;
	// -----------------------------------------------------------------------
	// RecyclerView / TrackListAdapter
	// -----------------------------------------------------------------------

	protected RecyclerView recyclerView;
	/**
	 * Used by restoreListPosition and saveListPosition to scroll to, or read, the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is non-null only while needRefreshAction kept it in the menu, and
	 * its action view is expanded to show progress while the playlist is being expanded.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that progress was requested before the menu existed. onCreateOptionsMenu replays
	 * the request once refreshMenuItem is set, and the value is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. It is set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	// -----------------------------------------------------------------------
	// UI: player controls
	// -----------------------------------------------------------------------

	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText. The blink timer toggles its visibility.
	 */
	private TextView currentTimeView;

	/**
	 * Looked up lazily by setTotalTimeText.
	 */
	private TextView totalTimeView;

	/**
	 * Looked up lazily by setStatusText. playTrackAt and onStop set it to null so the next call
	 * finds it again, and a null value also lets updateControls overwrite the status text.
	 */
	private TextView trackTitleView;
	/**
	 * Play and pause occupy the same place. updatePlayPauseButtons always leaves exactly one of
	 * them visible when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// -----------------------------------------------------------------------
	// UI: track info dialog
	// -----------------------------------------------------------------------

	boolean showingTrackInfo;

	/**
	 * The text shown by the track info dialog, filled by setTrackInfo. It is saved and restored
	 * with showingTrackInfo so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the dialog's description. It is read from the live view in
	 * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 for each newly shown
	 * dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog. It is null until the info dialog
	 * has been created once.
	 */
	private View trackInfoView;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the lookup, and saved as a parcelable so a lookup in flight starts
	 * again after recreation. It is cleared once the info dialog is shown or the lookup is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The one running cache sync. startCacheSync cancels it before starting a new one, and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	// -----------------------------------------------------------------------
	// Receivers
	// -----------------------------------------------------------------------

	private AudioServiceReceiver stateReceiver;
	/**
	 * Like the other receivers, it is non-null only while registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Starts at -1 and is resolved in onCreate. The share actions use it to name the listing when
	 * a track gives no text.
	 */
	int listingIndex = -1;

	/**
	 * Which sound is being set while permission steps run: 1 ringtone, 2 notification, 3 alarm, -1
	 * nothing pending. It is kept across the rationale dialog, the system permission request and
	 * the write-settings screen.
	 */
	private int pendingPermissionCode = -1;
	
	/**
	 * Row index paired with pendingPermissionCode. Every path that ends the request resets both
	 * fields to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Null until the cache connection comes up. Several context actions fall back to sending
	 * intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set from the result of bindService in onStart, so a failed bind leaves it false and onStop
	 * then skips unbinding.
	 */
	private boolean cacheServiceBound;
	private PendingLoader pendingLoader;
	/**
	 * Current metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when the info dialog is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// -----------------------------------------------------------------------
	// Toast (single instance)
	// -----------------------------------------------------------------------

	private Toast toast = null;

	// -----------------------------------------------------------------------
	// Other fields
	// -----------------------------------------------------------------------

	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context-menu entries onCreateRowContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick, so the current-time label alternates between hidden and shown.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so posted runnables run on its thread.
	 * showTrackInfoDialog and the track-info fallbacks post through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by the
	 * service connection or by updateTrackList, whichever gets there with both a playlist and a
	 * service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	// -----------------------------------------------------------------------
	// ServiceConnection: AudioService
	// -----------------------------------------------------------------------

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// On connect the controls are refreshed first so the seek bar reflects the service at
			// once, and a paused service playing this list starts the time label blinking. After
			// that, the activity's and the service's playlists are reconciled.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Hand off any pending playlist
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// When the service already holds a list with the same identity, the activity
					// adopts the service's instance, so both sides share one object with the
					// service's current index and state, and the adapter is pointed at it.
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						// Refresh the list with the service's playlist
						TrackListAdapter rvAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (rvAdapter != null) {
							rvAdapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// The service had no list or an empty one, so this activity's list is handed
					// over without auto-play. If the service holds a different non-empty list,
					// nothing is handed over.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play the track requested by the launching intent
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				}
				else if (playlistRefreshPending) {
					playTrackAt(0);
					playlistRefreshPending = false;
				}
			}
			// Sync shuffle and repeat indicators to current service state
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// -----------------------------------------------------------------------
	// ServiceConnection: AudioCacheService
	// -----------------------------------------------------------------------

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service reference comes from the binder in the same way as for the audio
			// service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Activity switches to general cache
			audioCacheService.switchActiveFile("audio_cache.dat");
			audioCacheService.loadAndMergeDelete("Audioplayer_1595340150_b3c2dfe252_cache.dat");
			// Synced here because CacheSyncTask does nothing while audioCacheService is null. This
			// is the first point at which both the list and the cache can be present.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The bound flag is cleared so that onStop does not unbind a connection that is
			// already gone.
			pendingLoader = null;
		}
	};

	// -----------------------------------------------------------------------
	// Timers
	// -----------------------------------------------------------------------

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Each tick shows the label if blinkVisible is true and hides it otherwise, then flips
			// the flag. Starting from false, the first tick hides the label. stopBlinking forces
			// it visible again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs on the seek bar's message queue and posts itself again every 1000 ms only while the
	 * service reports playing, so the chain ends on its own after pause or stop. Playing
	 * broadcasts restart it through updateControls.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position; the bar is still given
					// that value, but the label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// -----------------------------------------------------------------------
	// Player controls
	// -----------------------------------------------------------------------

	private void updateControls() {
		// The seek bar is looked up again on every call because onStop sets it to null. Controls
		// are enabled only when the service is playing this activity's list, as isPlaylistActive
		// decides. Otherwise everything is reset to the empty state.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration, in the same units as the positions
					// given to setProgress and TimeFormat.
					seekBar.setMax(audioService.getDuration());
					// The status is replaced only when nothing meaningful is shown (no title view
					// yet, no text, or the no_track placeholder), so text set by a broadcast is
					// kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 from the service is shown as "0:00", the same as a missing
					// position.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call. Only drags by the user seek, and
				// only while this list is the one playing, but the label follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				// The return skips the reset below, which is only for a service that is absent or
				// playing a different list.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// With no active list, the bar is disabled and zeroed, play is shown, both times read
			// "0:00", the placeholder title is set, blinking stops and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setStatusText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// -----------------------------------------------------------------------
	// onCreate
	// -----------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub is inflated before any controls are looked up, because play, pause,
		// prev, next and the indicators come from that layout.
		super.onCreate(savedInstanceState);

		// Broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1595340150_b3c2dfe252_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of being given
			// a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons swaps them often. The
		// other buttons are only wired once.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// Rows are laid out by a vertical LinearLayoutManager, which is kept in a field for saving
		// and restoring the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// listingIndex starts at -1; the default is looked up only while it is still unset.
		if (listingIndex == -1) {
			listingIndex = GalleryIndexResolver.getListingIndex(this);
		}

		// Activity state variables
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true if the info dialog was showing or a lookup was still
		// pending. Either case makes onCreate load the saved playlist with a limit of 0 instead of
		// one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The keys read here match the ones written in onSaveInstanceState, so renaming one
			// side breaks the restore.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// The refresh state is restored so that onCreateOptionsMenu can resume the progress
			// indicator of an expansion that is still running.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra yields -1, meaning no automatic playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playlistRefreshPending = false;
		// If the manager is neither loading nor expanding, the playlist is set up now. Otherwise a
		// request from an earlier instance is still running, so only the flags are restored, and
		// progress is shown if an expansion is under way.
		if (!Audioplayer_1595340150_b3c2dfe252_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1595340150_b3c2dfe252_track_types,
					R.array.Audioplayer_1595340150_b3c2dfe252_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track info dialog showing or being restored, a saved playlist older
				// than a day is not loaded; otherwise the age limit is 0.
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// This id must match the one in expandPlaylist, because isSameAs comparisons
				// decide whether the service is playing this activity's list.
				builder.id = "Audioplayer_1595340150_b3c2dfe252/playlist_1";
				// The non-expandable list is built synchronously from four parallel resource
				// arrays (files, titles, descriptions, types), using the shuffle and repeat modes
				// stored in preferences.
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audioplayer_1595340150_b3c2dfe252_track_files,
						R.array.Audioplayer_1595340150_b3c2dfe252_track_titles,
						R.array.Audioplayer_1595340150_b3c2dfe252_track_descriptions,
						R.array.Audioplayer_1595340150_b3c2dfe252_track_types);
				resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// Creates the adapter and may start auto-play if the service is already connected.
				updateTrackList();
			}
		} else {
			// With no saved state, the flags are computed from the resources. After recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1595340150_b3c2dfe252_track_types,
						R.array.Audioplayer_1595340150_b3c2dfe252_track_files);
			}
			if (Audioplayer_1595340150_b3c2dfe252_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 tells applyControlColors to take its colour from the toolbar theme.
		applyControlColors(-1);
	}

	// -----------------------------------------------------------------------
	// Share text for a track
	// -----------------------------------------------------------------------

	private String buildTrackLabel(AudioItem audioItem) {
		// Builds "title (album, artist, year)" and leaves out missing parts. For example, title
		// "Intro", album "Live", artist "Band" and no year give "Intro (Live, Band)". A remote
		// item also gets a space and its uri. With no title the uri alone is used, and with
		// neither an empty string is used. The result is then passed into the listening_to format
		// string.
		String trackItem;
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			// Build detail string in fixed order: album, artist, year
			String newTrackItem = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				newTrackItem += " (";
				if (hasAlbum) {
					newTrackItem += album;
					if (hasArtist) {
						newTrackItem += ", " + artist;
					}
					if (hasYear) {
						newTrackItem += ", " + year;
					}
				} else if (hasArtist) {
					newTrackItem += artist;
					if (hasYear) {
						newTrackItem += ", " + year;
					}
				} else if (hasYear) {
					newTrackItem += year;
				}
				newTrackItem += ")";
			}
			if (audioItem.isRemote()) {
				// The text starts as a non-empty title, so this check always passes and the space
				// is always added before the uri.
				if (newTrackItem.length() > 0) {
					newTrackItem += " ";
				}
				newTrackItem += audioItem.uri;
			}
			trackItem = newTrackItem;
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			trackItem = audioItem.uri;
		} else {
			// All empty - leave blank
			trackItem = "";
		}
		return getString(R.string.listening_to, trackItem);
	}

	// -----------------------------------------------------------------------
	// startSaveWithPermission
	// -----------------------------------------------------------------------

	private void startSaveWithPermission(int requestCode, int trackIndex) {
		// The request is recorded before anything else so that the dialog callbacks and
		// onRequestPermissionsResult know which sound and row to use. With storage permission
		// already granted, the sound is set at once and the request is cleared.
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need this permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK asks the system for the permission with the stored code, and
								// the result arrives in onRequestPermissionsResult. Cancel or any
								// other button drops the request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1595340150_b3c2dfe252.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No rationale is needed, so the system dialog is requested directly with the
				// caller's code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
			// nothing but still clears the pending request.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// -----------------------------------------------------------------------
	// PlaylistManager state helpers
	// -----------------------------------------------------------------------

	/**
	 * Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.LOAD", null,
				this, Audioplayer_1595340150_b3c2dfe252_PlaylistManager.class);
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME",
				"Audioplayer_1595340150_b3c2dfe252_playlist.json");
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// The PlaylistManager works as a started service, and its reply comes back as a local
		// broadcast to PlaylistManagerReceiver rather than as a return value.
		startService(intent);
	}

	// -----------------------------------------------------------------------
	// showTrackInfoDialog
	// -----------------------------------------------------------------------

	/**
	 * Shows the track info dialog for the item, with optional stream metadata.
	 */
	void showTrackInfoDialog(final AudioItem trackItem, final Track track) {
		// Clearing the pending item before posting means onSaveInstanceState no longer stores it,
		// so a recreation from this point will not restart the lookup.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// Dialogs must be shown on the UI thread.
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed before the track info dialog is shown, so
					// both are never up at once.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(trackItem, track);
					// Every newly shown dialog starts at the top of its description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
				}
			});
		}
	}

	/**
	 * A real Track, meaning anything other than the Track.empty() instance, which is compared by
	 * identity, adds the station name under the title after two line separators, plus a five-line
	 * block of stream statistics. Artist, album and year are always blanked, so onPrepareDialog
	 * hides those sections.
	 */
	private void setTrackInfo(AudioItem trackItem, Track track) {
		String shoutcastText;
		if (track != null && track != Track.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = track.getStationName().length() > 0 ? trackItem.title + newLine + newLine + track.getStationName() : trackItem.title;
			// A non-zero streamStatus is reported as online and zero as offline.
			shoutcastText = getString(track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, track.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, track.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, track.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	// -----------------------------------------------------------------------
	// setShuffleMode
	// -----------------------------------------------------------------------

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's list is shuffled first. The service's list is reshuffled only when there
		// is no activity list or when hasSameOrder returns false for the two lists.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", which loadShuffleMode reads back. The stored value
				// then takes precedence in getShuffleMode over the playlist's and the service's
				// own modes.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// -----------------------------------------------------------------------
	// updateShuffleIndicator
	// -----------------------------------------------------------------------

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current icon with the primary tint. SEQUENTIAL and any other value
		// reset the shuffle icon and use the secondary tint.
		ImageButton toggle = findViewById(R.id.indicator_shuffle);
		if (toggle != null) {
			int newTint;
			switch (mode) {
				case SEQUENTIAL:
					toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newTint = secondaryColor;
					break;
				case SHUFFLE:
					newTint = primaryColor;
					break;
				default:
					toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					toggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			toggle.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
		// told apart only by the primary or secondary tint.
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int newTint;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newTint = secondaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newTint = primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
					newTint = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter and the activity's list through its field.
		// The mode is then shown and stored under "REPEAT_MODE" so that getRepeatMode picks it up
		// later.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Back or an outside touch goes to the separate cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and only when the service is playing this activity's
		// list. In every other case play is shown.
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		// False when the cache service is not bound or the name is null or empty. Otherwise it
		// checks for the file at the path the service reports for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewHtml(String uri) {
		// lastBadHtml holds the uri saved under "LastBad7Html". A live stream whose uri equals it,
		// or whose uri is null, skips the Shoutcast lookup, and onPrepareDialog shows basic info
		// instead.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * Used on API 23 and up when the app cannot yet write system settings. OK opens the system
	 * screen for this package with request code 50, and onActivityResult picks the request up from
	 * there. Cancel or any other button drops it.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivezo.songs.and.wallpapers"));
								startActivityForResult(intent, 50);
								return;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null service list just receives the new one. If the service's list differs from the
		// activity's list but has the same identity as the new one, the service's current track is
		// found again in the new list, first by item and then by uri. For example, if the service
		// is on index 3 but its current item now sits at 5, index 5 is selected. A service list
		// with a different identity is left untouched and the method returns without handing
		// anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the old
				// list, so the rows show the right state straight away.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is reused, so each new message replaces the text on screen instead of queuing
	 * another toast. Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme, and it keeps its previous value
	 * when the theme attribute is missing. The secondary colour is derived from the theme and the
	 * primary, and equals the primary when there is no theme.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeRes = DisplayUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = DisplayUtils.getColor(DisplayUtils.getThemeValue(this, themeRes));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = DisplayUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = DisplayUtils.getSecondaryColor(DisplayUtils.getThemeValue(this, toolbarTheme), primaryColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	private void setRingtone(int trackIndex, int type) {
		// Checks run in this order, each ending with a toast: external storage mounted, playlist
		// present, valid row, not a live stream, telephony present for ringtones. When all pass,
		// SetRingtoneService gets the item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				} else {
					track = null;
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivezo.songs.and.wallpapers.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivezo.songs.and.wallpapers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivezo.songs.and.wallpapers.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
				.show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The current index is moved first, even if nothing else happens. Playback starts only when
	 * the adapter has an item at that row and the service is connected. The play intent carries
	 * the row index and is also used to bind when no binding exists yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TRACK_INDEX", index);
			startService(intent);
			// The title view is set to null so that updateControls treats the status as
			// replaceable and shows the new track's text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives the display name used in error toasts. Types other than ringtone, notification and
	 * alarm throw, and only those three are passed in here.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is stored even when the view is not found yet, so the text can be saved and
	 * compared later.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The id set on the builder matches the one set in onCreate, so the expanded list counts as
	 * the same playlist in isSameAs checks. The built playlist goes to the manager through
	 * setCurrentPlaylist, the intent carries the four resource array ids, the file name and a flag
	 * to save after expanding, and progress stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1595340150_b3c2dfe252_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audioplayer_1595340150_b3c2dfe252/playlist_1";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1595340150_b3c2dfe252_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1595340150_b3c2dfe252_track_files);
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1595340150_b3c2dfe252_track_titles);
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1595340150_b3c2dfe252_track_descriptions);
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1595340150_b3c2dfe252_track_types);
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME",
				"Audioplayer_1595340150_b3c2dfe252_playlist.json");
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The first call creates the adapter, passing the activity as the first three arguments. Later
	 * calls only point the existing adapter at the current playlist. Every call then restores the
	 * scroll position, restarts the cache sync and, with a connected service, may start auto-play.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1595340150_b3c2dfe252));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Evaluated as stopped, or paused on a different list. Playback already running,
				// or a pause of this same list, is never interrupted. Either way the requested row
				// is used up.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playlistRefreshPending) {
					// With nothing requested, the method returns early and the refresh flag is
					// left as it is.
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			playlistRefreshPending = false;
		}
	}

	/**
	 * Shared with other audio screens through a fixed file name, unlike getPreferences, which
	 * restoreListPosition uses per activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivezo.songs.and.wallpapers.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win because getString falls back to OFF. The playlist, the service and the OFF
	 * default are only consulted when getAudioPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Resolved in the same order as getRepeatMode, with SEQUENTIAL as the value when nothing else
	 * is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		// valueOf needs the stored string to be the exact name of a constant, and setRepeatMode
		// writes it with name() for that reason.
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to the top row, and
	 * scrolls there without animation.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a refresh, so that the list shows the same rows once
	 * updateTrackList restores the position. The player state and current index are stored along
	 * with it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, NO_POSITION is stored as 0 so that restoring scrolls to the top.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Zeroes the bar and label but keeps the bar's range and enabled state.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The test used across this class: a connected service whose list has the same identity as
	 * this activity's list. Most UI updates and receiver handling depend on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so only a reported phone type of NONE
		// blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise the request is stored
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The current list is placed with the manager before the SAVE intent is started, because the
	 * manager saves whatever setCurrentPlaylist holds.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1595340150_b3c2dfe252_PlaylistManager.class);
		intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME",
				"Audioplayer_1595340150_b3c2dfe252_playlist.json");
		Audioplayer_1595340150_b3c2dfe252_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onRowClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		// Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
		// 6 track info) and its item id is the row position. onContextItemSelected decodes both. A
		// track without an item gets a generic header and no info entry.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1595340150_b3c2dfe252_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, NAVIGATION_STYLE);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used by requestWriteSettings. The result code is not used; the permission
		// is checked directly and, if granted, the flow starts again, which may then ask for
		// storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					startSaveWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play sends the current index, or 0 when there is no list, with player type 0. Unlike
			// playTrackAt, it neither binds nor refreshes the controls, and relies on broadcasts
			// instead.
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While this list is playing, the service moves the track. Otherwise only the
				// activity's current index moves and the rows are redrawn, and nothing plays.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, not the playlist field, so it stays correct
				// even when the playlist is null.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 belongs to an entry that does not carry a row position, so it goes to the
		// superclass. Every other id is a playlist row.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					// The pending item is set before showDialog because onPrepareDialog reads it
					// to start the lookup.
					pendingTrackInfoItem = track;
					// onPrepareDialog of the progress dialog starts the lookup for pendingTrackInfoItem.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm need write-settings access first (API 23
					// and up) and then storage permission. requestWriteSettings covers the first
					// step and startSaveWithPermission the second.
					if (canWriteSettings()) {
						startSaveWithPermission(1, itemId);
						break;
					}
					requestWriteSettings(1, itemId);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(2, itemId);
						break;
					}
					requestWriteSettings(2, itemId);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(3, itemId);
						break;
					}
					requestWriteSettings(3, itemId);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// The share text is the track label, or the listing name when the
							// label comes back empty.
							String label = buildTrackLabel(track);
							String shareText = label.length() == 0
									? getString(R.string.listening_to, GalleryIndexResolver.getListingName(this, listingIndex)) : label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			default:
				switch (groupId) {
					case 11:
						// Download the track and play it once it is cached
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
								// A fresh request code keeps this PendingIntent from replacing an
								// earlier one, since PendingIntents that differ only in extras are
								// treated as the same. The play intent names the playlist and the
								// manager prefix, and carries a separate pending load intent.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = track.title;
								Intent playIntent = new Intent("com.mivezo.songs.and.wallpapers.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYLIST_MANAGER_PREFIX",
										Audioplayer_1595340150_b3c2dfe252_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.TITLE", title);
								}
								Intent loadIntent = Audioplayer_1595340150_b3c2dfe252_PlaylistManager.createLoadIntent(this,
										"Audioplayer_1595340150_b3c2dfe252_playlist.json");
								playIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// The download is queued directly on the bound cache service,
									// or else sent as a DOWNLOAD intent with the auto-play extras,
									// so the track plays once cached either way.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivezo.songs.and.wallpapers.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", track.uri);
										downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(downloadIntent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
								// Download without playback. The intent fallback is used while the
								// cache service is not bound.
								if (audioCacheService == null) {
									Intent downloadIntent = new Intent("com.mivezo.songs.and.wallpapers.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", false);
									startService(downloadIntent);
									break;
								}
								audioCacheService.downloadFile(track.uri);
							}
						}
						break;
					case 13:
						if (playlist != null && audioCacheService != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								audioCacheService.cancelDownload(track.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrackAt(itemId);
						break;
					case 16:
						// Pause, like stop in group 17, applies only when the row is the current
						// track of the list the service is playing.
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					case 18:
						// Rewind the track to the start
						if (audioService != null && playlist != null) {
							boolean changed = false;
							// On the playing track this seeks to 0 and resets the stored progress.
							// On any other row only the stored progress is reset, which needs the
							// cache service. The rows are redrawn only when something changed.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUriAt(itemId), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUriAt(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								if (audioCacheService == null) {
									Intent deleteIntent = new Intent("com.mivezo.songs.and.wallpapers.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", track.uri);
									startService(deleteIntent);
									break;
								}
								audioCacheService.deleteCache(track.uri);
							}
						}
						break;
					default:
						// Unknown groups return the superclass result directly. Every handled
						// group falls through to return true.
						return super.onContextItemSelected(item);
				}
				break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's OK and cancel both clear showingTrackInfo so it is not restored after
		// rotation. Cancelling the progress dialog cancels a running lookup and removes the dialog
		// so it is built fresh next time.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the toolbar when enabled. Refresh stays only when needRefreshAction
		// is true, and a progress request that arrived before the menu existed is replayed here.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled and the service reference dropped, so late callbacks find
		// no service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This action only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved before expanding so that updateTrackList can restore it
				// once the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				String text = "";
				// A prepared service supplies its now-playing text, plus the uri for remote items.
				// Without one, the activity's current track label is used. An empty result falls
				// back to the listing name.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, GalleryIndexResolver.getListingName(this, listingIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Both shuffle entries report unhandled, so the superclass also receives them
				// after the mode is changed.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the scroll position and current track each time the activity leaves the
		// foreground.
		super.onPause();
		saveListPosition();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the artist, album, year, Shoutcast and description sections is shown with its
		// text when the value is non-empty, and otherwise its heading, line and text are all
		// hidden. The scroll position is posted so that it is applied after layout.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the lookup. Live streams query Shoutcast unless
			// the uri matches lastBadHtml. Assets are opened from the playlist folder. Everything
			// else goes to the remote task, and all of them report back to showTrackInfoDialog
			// through their callbacks.
			final AudioItem requestedItem = pendingTrackInfoItem;
			if (requestedItem != null) {
				if (requestedItem.type.isLiveStream()) {
					if (isNewHtml(requestedItem.uri)) {
						pendingTrackInfoItem = requestedItem;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackLoadCallback(this, requestedItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(requestedItem.uri);
						return;
					}
					showTrackInfoDialog(requestedItem, Track.empty());
					return;
				}
				pendingTrackInfoItem = requestedItem;
				TrackInfoCallback metadataListener = new TrackInfoLoadCallback(this, requestedItem);
				if (requestedItem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String uri = requestedItem.uri;
						String folder = playlist.folder;
						// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". With a
						// null or empty folder the uri is used as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is dropped and a fallback is
						// posted for the same item.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallback(this, requestedItem));
						}
						return;
					}
				}
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(requestedItem.uri);
				return;
			}
			// With no pending item, as after a restore without one, only an error toast is posted.
			if (handler != null) {
				handler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked. Unknown codes go to the superclass, and the
		// pending request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are checked. EXPANDED makes the activity expand again, SAVED makes
		// it reload the file with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audioplayer_1595340150_b3c2dfe252_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// A lookup still in flight is saved so that onCreate restores it and the progress dialog
		// restarts it. The scroll offset is read from the live view only while the info dialog is
		// showing.
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The audio service is bound with a START intent only when it is neither bound nor
		// pending. The cache service is bound if not yet bound. Receivers are registered only if
		// absent. updateControls then resets the UI to match whatever is known so far.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivezo.songs.and.wallpapers.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivezo.songs.and.wallpapers.broadcast.STATE_CHANGED");
			filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				broadcastManager.registerReceiver(stateReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivezo.songs.and.wallpapers.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivezo.songs.and.wallpapers.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list that the manager has not saved is saved before the bindings and
		// receivers are released.
		if (playlistExpandable && !Audioplayer_1595340150_b3c2dfe252_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			// Unbinding, also of a bind still pending, comes before the receivers are removed; the
			// views are cleared because the layout may be rebuilt before the next start.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (stateReceiver != null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// The controls bar takes the toolbar background when one is given, and the icons and texts
		// always take the text colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles replies from the PlaylistManager. A loaded or expanded list replaces the activity's
	 * list. A failed load leads to an expansion. An expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// Evaluated as no service, or the service holds a non-null list with a different
				// identity. In either case the service is not handed the new list below. A service
				// with no list at all does receive it.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1595340150_b3c2dfe252_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The manager's list is adopted, but the stored shuffle and repeat modes
					// override its own, so the preferences stay the source of truth.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateIndicators();
					// A loaded list is saved again right away. An expanded one is not saved here,
					// since expandPlaylist already asked for a save after expanding.
					savePlaylist();
					if (updateService) {
						// Reached only when updateService is still true, which requires a non-null
						// service.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateControls();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audioplayer_1595340150_b3c2dfe252_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR broadcasts reach this point, and only an ERROR_EXPANDING status acts,
				// by stopping the progress. PLAYLIST_SAVED is ignored.
				String statusExtra = intent.getStringExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the player's broadcasts to the UI, but only while the service is playing this
	 * activity's list. Broadcasts for any other list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivezo.songs.and.wallpapers.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.STATE");
				// Preparing shows pause and a zero time. Stopped resets progress and blanks the
				// title unless it shows the placeholder. Playing goes through updateControls,
				// which also restarts progress updates. Paused shows play and starts blinking.
				// Rows are redrawn after every state change.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivezo.songs.and.wallpapers.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.mivezo.songs.and.wallpapers.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				return;
			}
			if ("com.mivezo.songs.and.wallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While stopped, real text is blanked unless the
				// placeholder is showing.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setStatusText(nowPlaying);
				return;
			}
			if (!"com.mivezo.songs.and.wallpapers.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivezo.songs.and.wallpapers.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED needs no handling here. An ERROR broadcast shows its message in
				// the title when one is given.
				String errorMessage = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Starts the cache sync again; it does its work once both the list and the cache are there.
	private void startCacheSync() {
		// A new task is created each time because an AsyncTask can run only once. Cancelling the
		// old task makes its loop stop and its result be discarded.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute. The background pass reads the activity's playlist and services
		 * through this field.
		 */
		Audioplayer_1595340150_b3c2dfe252 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Returns whether any cache entry changed. The loop checks for cancellation on each
			// track. With a service connected, playback states are also corrected. Without one,
			// only the cached flags are compared with the files.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheAllowed();
				boolean resumeQueued = CacheSettings.isQueueAllowed();
				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry marked cached loses the mark when caching is off or its
								// file is missing. A DOWNLOADED entry that is not yet marked gains
								// the mark if its file exists, and is otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.cacheId))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.cacheId)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are resumed when queueing is allowed, but only
								// for downloadable tracks that are not live streams.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isCurrent)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of the active list gets STREAMING, PLAYING or
							// PAUSED from the service. If the service is neither playing nor
							// paused, the track is skipped and its state left as it is.
							if (playlistActive && isCurrent) {
								AudioCacheService cacheService;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheService = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the file check runs. A cached entry whose file still
					// exists, or an entry that is neither cached nor DOWNLOADED, is skipped
					// without counting as a change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.cacheId)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.cacheId)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread and redraws the rows only when the task was not cancelled and
			// something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
