/*
 * Runs a playlist screen that plays audio through a bound AudioService and caches tracks through a
 * bound AudioCacheService, both bound in onStart and released in onStop. The activity keeps its
 * own Playlist, built directly from resource arrays or obtained through a PlaylistManager service
 * whose results come back as local broadcasts. It hands that playlist to AudioService and mirrors
 * playback state only while isCurrentPlaylistPlaying holds. Receivers carry playback changes into
 * the seek bar, times, title and buttons, and cache changes into a background CacheSyncTask that
 * reconciles each track's cache state. A per-track context menu drives sound setting through
 * storage and write-settings permission steps, sharing, a two-dialog track info lookup, and
 * download, playback and cache actions.
 */
package net.mivorio.dev341420.app396730;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control buttons and its own track select and
 * track menu listener, so refreshPlaylistView passes it to TrackListAdapter in each of those three
 * roles.
 */
public class Audioplayer_1625710869_bfb160fbc3 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
    /**
     * Theme key handed, with the static checker below, to isReachable in isParentReachable.
     */
    private static final String THEME_ID = "material";
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity and outlives each of
     * them.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared only in onDestroy, so
     * it can still point at the service after onStop unbinds; serviceBound is what tells whether
     * the connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; while it is null the download and delete actions fall
     * back to startService intents, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * it once and onStop unregisters and clears it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync is tracked here; startCacheSync cancels the old run before replacing it,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, read from the live view in
     * onSaveInstanceState and reapplied after the description is set in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what onPrepareDialog(2) shows; an empty or null value hides that
     * section. showTrackInfo writes them and they survive recreation through the saved state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info was asked for; onPrepareDialog(3) reads it to start the lookup, and it
     * is saved under "GettingTrackInfo" so a recreated activity can resume it. It stays set while
     * an asset lookup waits for the playlist.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, or null; the progress dialog's cancel listener and onDestroy both
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isDifferentFromLastHtml to skip a stream query for that URI; volatile makes a
     * write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the playlist goes through PlaylistManager; it turns on
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshPlaylistView, which play track 0 when it is set
     * and autoPlayTrack is negative, then clear it.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    /**
     * Created in onCreate; its adapter exists only after the first refreshPlaylistView call, which
     * is why most adapter uses check for null.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should show; startRefreshSpinner leaves it true when the
     * menu item does not exist yet, so onCreateOptionsMenu can start the spinner once it does.
     */
    private boolean progressRunning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is saved and restored with the
     * instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog(2) fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheInterface pendingCache;
    /**
     * The control views are found lazily by the methods that use them, and onStop drops seekBar
     * and trackTitleView so both are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unresolved; onCreate fills it from AppInfo.getDefaultThemeId, and it picks the app
     * name used in fallback share text.
     */
    int themeId = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is in flight,
     * and -1 otherwise; it doubles as the runtime permission request code. setAsSound receives the
     * matching sound types 1, 2 and 4.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index waiting on that permission step, -1 when none.
     */
    private int pendingRingtoneTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the text shown
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors once a toolbar theme attribute is found or a
     * toolbar swatch arrives; the indicator and control tints read them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindPending is raised before bindService, so onStart and playTrackAt do not bind a second
     * time while a connection is still being made; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate which context menu entries are built and, a second time, whether a selected
     * entry acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped by each showTitleBlink call and read to choose the next visibility of the elapsed
     * time.
     */
    private boolean titleVisible = false;
    /**
     * Created without a Looper argument, it posts to the thread that constructed the activity, the
     * main thread, so posted work touches views on the UI thread whichever thread posts it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once the playlist and service are both present and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it attaches the UI, reconciles the two playlists, then performs any pending
     * auto-play, in that order, because reconciliation can replace this.playlist with the
     * service's instance, which playTrackAt then uses.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // null result from get().
            Audioplayer_1625710869_bfb160fbc3.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audioplayer_1625710869_bfb160fbc3.this.serviceBound = true;
            // Runs before the blink check, since refreshPlaybackUi resets the controls and stops
            // the blink when the service is on another playlist.
            Audioplayer_1625710869_bfb160fbc3.this.refreshPlaybackUi();
            // A service found paused on this activity's playlist resumes the blinking elapsed
            // time, the same as a Paused broadcast does.
            if (Audioplayer_1625710869_bfb160fbc3.this.audioService != null && Audioplayer_1625710869_bfb160fbc3.this.isCurrentPlaylistPlaying() && Audioplayer_1625710869_bfb160fbc3.this.audioService.getState() == AudioService.State.Paused && Audioplayer_1625710869_bfb160fbc3.this.titleBlinker != null) {
                Audioplayer_1625710869_bfb160fbc3.this.titleBlinker.start();
            }
            // Reconciliation: a service with a non-empty playlist keeps it and, when it is the
            // same playlist, the activity adopts that instance; an empty or absent service
            // playlist is replaced with the activity's.
            if (Audioplayer_1625710869_bfb160fbc3.this.playlist != null && Audioplayer_1625710869_bfb160fbc3.this.audioService != null) {
                Playlist currentPlaylist = Audioplayer_1625710869_bfb160fbc3.this.audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Audioplayer_1625710869_bfb160fbc3.this.playlist.isSamePlaylist(currentPlaylist)) {
                        // After this both sides share one instance, so the current index and order
                        // the service changes are what the activity shows.
                        Audioplayer_1625710869_bfb160fbc3.this.playlist = currentPlaylist;
                        // retryCount is reset to 0 and auto-play is turned off every time the
                        // activity touches the service's playlist. The same pair recurs in
                        // playTrackAt and in the context menu actions.
                        Audioplayer_1625710869_bfb160fbc3.this.audioService.retryCount = 0;
                        Audioplayer_1625710869_bfb160fbc3.this.audioService.setPlayWhenReady(false);
                        // The adapter may be missing when refreshPlaylistView has not run yet.
                        TrackListAdapter audioAdapter = (TrackListAdapter) Audioplayer_1625710869_bfb160fbc3.this.playlistView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service held no tracks, so it takes the activity's playlist.
                    Audioplayer_1625710869_bfb160fbc3.this.audioService.setPlaylist(Audioplayer_1625710869_bfb160fbc3.this.playlist);
                    Audioplayer_1625710869_bfb160fbc3.this.audioService.retryCount = 0;
                    Audioplayer_1625710869_bfb160fbc3.this.audioService.setPlayWhenReady(false);
                }
                // autoPlayTrack wins over autoPlayPending: with autoPlayTrack 4, track 4 plays and
                // both are cleared; with -1 and autoPlayPending set, track 0 plays.
                if (Audioplayer_1625710869_bfb160fbc3.this.autoPlayTrack >= 0) {
                    Audioplayer_1625710869_bfb160fbc3.this.playTrackAt(Audioplayer_1625710869_bfb160fbc3.this.autoPlayTrack);
                    Audioplayer_1625710869_bfb160fbc3.this.autoPlayTrack = -1;
                    Audioplayer_1625710869_bfb160fbc3.this.autoPlayPending = false;
                } else if (Audioplayer_1625710869_bfb160fbc3.this.autoPlayPending) {
                    Audioplayer_1625710869_bfb160fbc3.this.playTrackAt(0);
                    Audioplayer_1625710869_bfb160fbc3.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn last, since getShuffleMode and getRepeatMode can fall back to
            // the now reachable service's modes.
            Audioplayer_1625710869_bfb160fbc3.this.updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            Audioplayer_1625710869_bfb160fbc3.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audioplayer_1625710869_bfb160fbc3.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audioplayer_1625710869_bfb160fbc3.this.cacheBound = true;
            // The file name is set and this screen's cache file is passed to mergeCache before the
            // sync starts, so CacheSyncTask runs against the cache map prepared by these two
            // calls.
            Audioplayer_1625710869_bfb160fbc3.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audioplayer_1625710869_bfb160fbc3.this.audioCacheService.mergeCache(Audioplayer_1625710869_bfb160fbc3.this.getCacheFileName());
            Audioplayer_1625710869_bfb160fbc3.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audioplayer_1625710869_bfb160fbc3.this.cacheBound = false;
            // pendingCache is dropped together with the connection.
            Audioplayer_1625710869_bfb160fbc3.this.pendingCache = null;
        }
    };

    /**
     * Started when playback is paused and stopped by hideTitleBlink; each tick calls
     * showTitleBlink, which toggles the elapsed time view.
     */
    private BlinkRunner titleBlinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            Audioplayer_1625710869_bfb160fbc3.this.showTitleBlink();
        }
    });

    /**
     * Polls the service about once a second: it posts itself again through the seek bar only while
     * the service reports playing, so the chain ends by itself on pause or stop and
     * refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1625710869_bfb160fbc3.this.audioService != null) {
                if (Audioplayer_1625710869_bfb160fbc3.this.seekBar != null) {
                    int pos = Audioplayer_1625710869_bfb160fbc3.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the time text then
                    // reads 0:00.
                    if (pos != -1) {
                        Audioplayer_1625710869_bfb160fbc3.this.seekBar.setProgress(pos);
                        Audioplayer_1625710869_bfb160fbc3.this.setTimeCurrent(Audioplayer_1625710869_bfb160fbc3.formatTime(pos));
                    } else {
                        Audioplayer_1625710869_bfb160fbc3.this.seekBar.setProgress(pos);
                        Audioplayer_1625710869_bfb160fbc3.this.setTimeCurrent("0:00");
                    }
                    if (Audioplayer_1625710869_bfb160fbc3.this.audioService.isPlaying()) {
                        Audioplayer_1625710869_bfb160fbc3.this.seekBar.postDelayed(Audioplayer_1625710869_bfb160fbc3.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Empties the track info fields before a lookup result fills them. */
    void clearTrackInfo() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = this.trackInfoShoutcast = this.trackInfoDescription = "";
    }

    /** Drops the info view, so that the next showDialog(2) fills a new one from the fields. */
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    /** A new result is shown from its top. */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears infoTask and pendingItem at once, so a later cancel or a restore does not restart
     * this lookup, then posts the dialog swap to the handler so views are touched on the UI
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ItemInfo itemInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    Audioplayer_1625710869_bfb160fbc3.this.removeDialog(3);
                    String property = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // An absent ItemInfo, or the empty instance compared by identity, yields a
                    // title-only result with no server statistics section.
                    if (itemInfo == null || itemInfo == ItemInfo.empty()) {
                        Audioplayer_1625710869_bfb160fbc3.this.trackInfoTitle = audioItem.title;
                    } else {
                        // For example, an item titled "Radio" whose stream title is "Song" shows
                        // "Radio", two line separators, then "Song"; an empty stream title leaves
                        // only "Radio".
                        Audioplayer_1625710869_bfb160fbc3.this.trackInfoTitle = itemInfo.getStreamTitle().length() > 0 ? audioItem.title + property + property + itemInfo.getStreamTitle() : audioItem.title;
                        // serverStatus 0 reads as offline and any other value as online. Each
                        // statistic is one line built from a format string resource.
                        shoutcastText = getString(itemInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + getString(R.string.metadata_current_listeners, itemInfo.currentListeners, itemInfo.uniqueListeners) + property + getString(R.string.metadata_peak_listeners, itemInfo.peakListeners) + property + getString(R.string.metadata_max_listeners, itemInfo.maxListeners) + property + getString(R.string.metadata_bitrate, itemInfo.bitrate);
                    }
                    Audioplayer_1625710869_bfb160fbc3.this.trackInfoShoutcast = shoutcastText;
                    // Stream info carries no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections; the description comes from the
                    // playlist item itself.
                    Audioplayer_1625710869_bfb160fbc3.this.trackInfoArtist = "";
                    Audioplayer_1625710869_bfb160fbc3.this.trackInfoAlbum = "";
                    Audioplayer_1625710869_bfb160fbc3.this.trackInfoYear = "";
                    Audioplayer_1625710869_bfb160fbc3.this.trackInfoDescription = audioItem.description;
                    // A new result opens at its top rather than at the previous dialog's offset.
                    Audioplayer_1625710869_bfb160fbc3.this.trackInfoScrollY = 0;
                    Audioplayer_1625710869_bfb160fbc3.this.showingTrackInfo = true;
                    // showDialog creates dialog 2 once through onCreateDialog and runs
                    // onPrepareDialog on every show, which copies the fields just set into the
                    // view.
                    Audioplayer_1625710869_bfb160fbc3.this.showDialog(2);
                    Audioplayer_1625710869_bfb160fbc3.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist this activity's. The playback
     * state is not checked here. This is the gate for everything that mirrors or controls
     * playback.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Mode preferences live in a named file, separate from the getPreferences(0) file that holds
     * the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app396730.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        // The stored name goes through valueOf, which throws IllegalArgumentException for a name
        // that is not a ShuffleMode constant; an absent key yields SEQUENTIAL.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // Same for RepeatMode, with OFF when the key is absent.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Removes the progress action view and clears progressRunning, so a later onCreateOptionsMenu
     * does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressRunning = false;
    }

    /**
     * The pause button shows only while playing and while this activity's playlist is the
     * service's; otherwise the play button shows. The views are looked up lazily, so calls made
     * before the controls exist do nothing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the elapsed time display while playback is paused
    private void showTitleBlink() {
        // The visibility is set from the flag before it flips: with titleVisible false the time
        // becomes invisible and the flag turns true, so the next tick shows it again.
        if (this.timeCurrentView != null) {
            if (this.titleVisible) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.titleVisible = !this.titleVisible;
        }
    }

    /**
     * Stopping leaves the view visible, whichever half of the blink it was in.
     */
    private void hideTitleBlink() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml; onPrepareDialog(3) uses it to
     * skip a stream query for that URI and show the title alone.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty file name, and a file present at the
     * path the service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it is saved in onSaveInstanceState
        // and can be compared with the no_track string elsewhere.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Static, so the seek bar listener and the receivers format positions the same way
     * refreshPlaybackUi does through TimeFormatter.
     */
    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used on Stopped: zero progress and a 0:00 elapsed time, leaving the total time as it was.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type, 1 ringtone, 2 notification or 4 alarm, to its display name; any other
     * value throws IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int type) {
        int soundNameId;
        switch (type) {
            case 1:
                soundNameId = R.string.ringtone;
                break;
            case 2:
                soundNameId = R.string.notification_sound;
                break;
            case 4:
                soundNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundNameId);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); before that, writing system settings
        // needs no special grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneAvailable() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a TelephonyManager
        // counts as having a phone.
        return mgr == null || mgr.getPhoneType() != 0;
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which: -1 is BUTTON_POSITIVE
        // and -2 BUTTON_NEGATIVE, as the callers' switches use.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first, since the grant can arrive later through
     * onRequestPermissionsResult. With storage permission already granted it sets the sound at
     * once; otherwise it shows the rationale or asks directly.
     */
    private void requestSetSoundPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingRingtoneTrack = trackIndex;
        // The request code is ringtoneType itself, 1 to 3, which onRequestPermissionsResult
        // switches on to resume the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel, or any other button, abandons the request and clears the
                            // pending state.
                            case -2:
                                Audioplayer_1625710869_bfb160fbc3.this.permissionRequestCode = -1;
                                Audioplayer_1625710869_bfb160fbc3.this.pendingRingtoneTrack = -1;
                                return;
                            case -1:
                                // OK asks for the permission with the saved code.
                                ActivityCompat.requestPermissions(Audioplayer_1625710869_bfb160fbc3.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audioplayer_1625710869_bfb160fbc3.this.permissionRequestCode);
                                return;
                            default:
                                Audioplayer_1625710869_bfb160fbc3.this.permissionRequestCode = -1;
                                Audioplayer_1625710869_bfb160fbc3.this.pendingRingtoneTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1625710869_bfb160fbc3.this.permissionRequestCode = -1;
                        Audioplayer_1625710869_bfb160fbc3.this.pendingRingtoneTrack = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Codes 1, 2 and 3 become sound types 1, 2 and 4; for example an alarm request, code 3,
        // calls setAsSound(trackIndex, 4).
        switch (ringtoneType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared here after a synchronous set; while a system prompt is still open the pending
        // state is kept for the result callback.
        this.permissionRequestCode = -1;
        this.pendingRingtoneTrack = -1;
    }

    /**
     * Asks the user to allow writing system settings; OK opens the settings screen for this
     * package with request code 50, and onActivityResult continues from the stored type and track.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingRingtoneTrack = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audioplayer_1625710869_bfb160fbc3.this.permissionRequestCode = -1;
                        Audioplayer_1625710869_bfb160fbc3.this.pendingRingtoneTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev341420.app396730"));
                        Audioplayer_1625710869_bfb160fbc3.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audioplayer_1625710869_bfb160fbc3.this.permissionRequestCode = -1;
                        Audioplayer_1625710869_bfb160fbc3.this.pendingRingtoneTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audioplayer_1625710869_bfb160fbc3.this.permissionRequestCode = -1;
                Audioplayer_1625710869_bfb160fbc3.this.pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone for ringtones; each failure shows its own toast. The item, the playlist folder and
     * the type then go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("net.mivorio.dev341420.app396730.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("net.mivorio.dev341420.app396730.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("net.mivorio.dev341420.app396730.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context entry stores the track index as its item id and its action as the group id,
        // as onCreateTrackMenu sets them up; id -1 passes straight to super.
        int which = item.getItemId();
        if (which != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The enabling flag is checked again here; when settings cannot be written
                    // yet, that grant is asked for before the storage permission step.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, which);
                        } else {
                            requestWriteSettingsPermission(1, which);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, which);
                        } else {
                            requestWriteSettingsPermission(2, which);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, which);
                        } else {
                            requestWriteSettingsPermission(3, which);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareEnabled) {
                        // Share text comes from getNowPlayingText, with the app name as the
                        // fallback.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(which);
                            if (selectedItem != null) {
                                String nowPlaying = getNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    return true;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(which);
                        if (selectedItem != null) {
                            // Set before showDialog(3), because onPrepareDialog(3) reads
                            // pendingItem to start the lookup.
                            this.pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        AudioItem target = this.playlist.getItem(which);
                        // Download requests ignore items that are not downloadable or are live
                        // streams.
                        if (target == null || !target.isDownloadable() || target.type.isLiveStream()) {
                            return true;
                        }
                        // Separate request codes from IdGenerator keep each PendingIntent
                        // distinct; PendingIntent matching ignores extras, and flag 0 returns an
                        // existing match unchanged, so a shared code could yield an older intent
                        // carrying another track's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = target.title;
                        // The PLAY intent for AudioService is wrapped as a PendingIntent and sent
                        // with the download, which is flagged for autoplay.
                        Intent autoPlayIntent = new Intent("net.mivorio.dev341420.app396730.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev341420.app396730.extra.TRACK_INDEX", which);
                        autoPlayIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("net.mivorio.dev341420.app396730.extra.TITLE", title);
                        }
                        // The playlist load intent travels inside the play intent as its own
                        // PendingIntent with its own request code.
                        Intent loadIntent = createPlaylistLoadIntent(getPlaylistFileName());
                        autoPlayIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent through startService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(target.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev341420.app396730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", target.uri);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        AudioItem target = this.playlist.getItem(which);
                        if (target == null || !target.isDownloadable() || target.type.isLiveStream()) {
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(target.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev341420.app396730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", target.uri);
                        downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                    return true;
                case 13:
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem target = this.playlist.getItem(which);
                        if (target != null) {
                            this.audioCacheService.cancelDownload(target.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                // Play and resume both restart the track through playTrackAt.
                case 15:
                    playTrackAt(which);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause acts only when the service plays this playlist and the chosen row is
                    // its current track; stop below uses the same test.
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(which))) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                case 17:
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(which))) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needsAdapterNotify = false;
                        // Resetting the current track seeks the service to 0 and zeroes the cached
                        // item size; for any other track only the size is zeroed, which needs the
                        // cache service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getTrackUri(which), 0);
                            }
                            needsAdapterNotify = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getTrackUri(which), 0);
                            needsAdapterNotify = true;
                        }
                        // The list is redrawn only when something changed.
                        if (needsAdapterNotify) {
                            RecyclerView.Adapter trackAdapter = this.playlistView.getAdapter();
                            if (trackAdapter != null) {
                                trackAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        AudioItem target = this.playlist.getItem(which);
                        if (target != null) {
                            if (this.audioCacheService != null) {
                                // Deletion follows the same direct-or-intent pattern as
                                // downloading.
                                this.audioCacheService.deleteCache(target.uri);
                                return true;
                            }
                            Intent intent = new Intent("net.mivorio.dev341420.app396730.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", target.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the write-settings screen; with the grant now present
        // the saved request moves on to the storage permission step, and without it the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.pendingRingtoneTrack == -1)) {
                    requestSetSoundPermission(this.permissionRequestCode, this.pendingRingtoneTrack);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match permissionRequestCode; a result of 0 is PERMISSION_GRANTED, and an
        // empty result array, as from an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRingtoneTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRingtoneTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRingtoneTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, including codes handed to super.
        this.permissionRequestCode = -1;
        this.pendingRingtoneTrack = -1;
    }

    /**
     * Builds the per-track menu. The track index is stored as each item's id and the group id
     * selects the action in onContextItemSelected. The ringtone entry is offered only on telephony
     * devices, the cache entries (groups 11 to 19) only for downloadable tracks, and an invalid
     * index gets no entries.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Cache entries follow the track's cache state; without the cache service it counts
            // as not cached.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // For example a queued or downloading track offers only cancel; an unpinned one
                // offers download and play, and download; a pinned PAUSED track offers resume,
                // stop, reset position and remove, while a pinned PLAYING one offers play, pause,
                // stop, reset and remove.
                if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.pinned) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                } else {
                    boolean paused = cacheItem.state == CacheItem.CacheItemState.PAUSED;
                    menu.add(paused ? 15 : 14, trackIndex, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                    if (cacheItem.state == CacheItem.CacheItemState.PLAYING) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (paused || cacheItem.state == CacheItem.CacheItemState.PLAYING) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_remove_from_cache);
                }
            }
        }
    }

    /**
     * Moves the local current index first, then, when the adapter has an item at that index and
     * the service is connected, hands the playlist to the service and sends PLAY with the index.
     * Without the service only the index moves.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem cueOnly = null;
        TrackListAdapter adapter = (TrackListAdapter) this.playlistView.getAdapter();
        if (adapter != null) {
            cueOnly = adapter.getItem(index);
        }
        if (cueOnly != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev341420.app396730.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes refreshPlaybackUi take the title from the service,
            // since it replaces the title whenever trackTitleView is null.
            this.trackTitleView = null;
            // The play intent was already sent by startService, so this bind only attaches the UI;
            // it is skipped when a connection exists or is still connecting. Flag 1 is
            // BIND_AUTO_CREATE.
            if (!this.serviceBound && !this.bindPending) {
                this.bindPending = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text: the title with any artist, album and year in parentheses, plus the URI
     * for URL items, or the URI alone without a title. For example title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". The result is wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String partsString = "";
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title is left without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    partsString = title + " (";
                    if (hasArtist) {
                        partsString = partsString + artist;
                        if (hasAlbum) {
                            partsString = partsString + ", " + album;
                        }
                        if (hasYear) {
                            partsString = partsString + ", " + year;
                        }
                    } else if (hasAlbum) {
                        partsString = partsString + album;
                        if (hasYear) {
                            partsString = partsString + ", " + year;
                        }
                    } else if (hasYear) {
                        partsString = partsString + year;
                    }
                    title = partsString + ")";
                }
                if (item.isUrl()) {
                    String separator = title.length() > 0 ? title + " " : title;
                    title = separator + item.uri;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on every call because onStop drops it, and without it nothing changes. When the service is
     * absent or plays another playlist the controls are reset and disabled.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTitleBlink();
            RecyclerView.Adapter audioAdapter = this.playlistView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
                return;
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
            // The seek bar's range is the track duration, so progress is in the same units as
            // getCurrentPosition.
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when its view was not found yet, no text is known or it
            // reads no_track, so a title set by a broadcast or an error message is kept.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            String timeCurrent = "0:00";
            int currentPosition = this.audioService.getCurrentPosition();
            if (currentPosition != -1) {
                this.seekBar.setProgress(currentPosition);
                timeCurrent = TimeFormatter.format(currentPosition);
            } else {
                this.seekBar.setProgress(0);
            }
            setTimeCurrent(timeCurrent);
            String timeTotal = "0:00";
            int duration = this.audioService.getDuration();
            if (duration != -1) {
                timeTotal = TimeFormatter.format(duration);
            }
            setTimeTotal(timeTotal);
            if (this.audioService.isPlaying()) {
                // Starts the once-a-second updater when playing.
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            // Not prepared yet: the position stays at zero until the service reports more.
            this.seekBar.setProgress(0);
        }
        // Each call installs a new listener, replacing the previous one.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and the service is told only while it plays this playlist;
                // the elapsed time follows the thumb either way.
                if (fromUser && Audioplayer_1625710869_bfb160fbc3.this.audioService != null) {
                    if (Audioplayer_1625710869_bfb160fbc3.this.isCurrentPlaylistPlaying()) {
                        Audioplayer_1625710869_bfb160fbc3.this.audioService.seekTo(progress);
                    }
                    Audioplayer_1625710869_bfb160fbc3.this.setTimeCurrent(Audioplayer_1625710869_bfb160fbc3.formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Order: stored preference, then the playlist's mode, then the service's, then SEQUENTIAL; the
     * later steps run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefMode = loadShuffleModePref();
        if (prefMode != null) {
            return prefMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode prefMode = loadRepeatModePref();
        if (prefMode != null) {
            return prefMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL resets the drawable and
     * tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon, tinted
     * secondary and primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's, redraws, stores it under
     * PLAYLIST_MODE and shows the message if any. The service list is shuffled only when no local
     * playlist exists or hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The rows follow the new order, so that a tap plays the track its row shows.
        if (this.playlistView.getAdapter() != null) {
            this.playlistView.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is made once with empty text and reused.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /*
     * What makes this screen this one: its PlaylistManager, resources, files, title and track-info
     * helpers. The screens built on this one override them to name their own.
     */
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.class;
    }

    String getPlaylistManagerPrefix() {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getActionPrefix();
    }

    Intent createPlaylistLoadIntent(String fileName) {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(this, fileName);
    }

    Playlist getManagerPlaylist() {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    PlaylistStatus readPlaylistStatus() {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(this);
    }

    boolean isPlaylistLoadingOrExpanding() {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isPlaylistExpanding() {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.isExpanding(this);
    }

    boolean isPlaylistSavingOrExpanding() {
        return Audioplayer_1625710869_bfb160fbc3_PlaylistManager.isSavingOrExpanding(this);
    }

    int getTrackFilesId() {
        return R.array.Audioplayer_1625710869_bfb160fbc3_track_files;
    }

    int getTrackTitlesId() {
        return R.array.Audioplayer_1625710869_bfb160fbc3_track_titles;
    }

    int getTrackDescriptionsId() {
        return R.array.Audioplayer_1625710869_bfb160fbc3_track_descriptions;
    }

    int getTrackTypesId() {
        return R.array.Audioplayer_1625710869_bfb160fbc3_track_types;
    }

    int getTrackRowLayoutId() {
        return R.layout.audio_list_row_audioplayer_1625710869_bfb160fbc3;
    }

    String getPlaylistFileName() {
        return "Audioplayer_1625710869_bfb160fbc3_playlist.json";
    }

    String getCacheFileName() {
        return "Audioplayer_1625710869_bfb160fbc3_cache.dat";
    }

    /** The asset folder of the playlist, also its storage key. */
    String getPlaylistFolder() {
        return "Audioplayer_1625710869_bfb160fbc3/playlist_4";
    }

    int getTitleId() {
        return R.string.Audioplayer_1625710869_bfb160fbc3_activity_title;
    }

    TrackResolver.ItemInfoListener createStreamListener(AudioItem item) {
        return new Audioplayer_1625710869_bfb160fbc3_ItemInfoListener(this, item);
    }

    DialogCallback createTagCallback(AudioItem item) {
        return new Audioplayer_1625710869_bfb160fbc3_DialogCallback(this, item);
    }

    Runnable createTitleOnlyRunnable(AudioItem item) {
        return new Audioplayer_1625710869_bfb160fbc3_TrackInfoRunnable(this, item);
    }

    Runnable createFailureRunnable() {
        return new Audioplayer_1625710869_bfb160fbc3_ErrorToastRunnable(this);
    }

    /**
     * Builds a playlist with this screen's folder, modes and id without loading tracks, places it
     * in the manager, and sends EXPAND with the four resource array ids and the file name;
     * SAVE_AFTER_EXPANDING asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = getPlaylistFolder();
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the runtime class name, so each screen built on this one gets its own.
        expander.id = getClass().getName();
        setManagerPlaylist(expander.build());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILES_RES_ID", getTrackFilesId());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesId());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsId());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesId());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    /**
     * The playlist is placed in the manager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
        intent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setManagerPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Carries the service's current track into a freshly loaded list, then hands that list to the
     * service. A differing service playlist that is the same playlist gives its index, or, if that
     * index no longer holds the service's current item, the item's position in destList by
     * equality and then by URI. For example, with the playing item moved from index 3 to 5 in the
     * reload, indexOf finds 5.
     */
    private void refreshPlaylistFromService(Playlist destList) {
        if (this.audioService != null && destList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service busy with another playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(destList)) {
                        return;
                    }
                    int sourceIndex = servicePlaylist.getCurrentIndex();
                    if (sourceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(sourceIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            sourceIndex = destList.indexOf(currentItem);
                            if (sourceIndex == -1) {
                                sourceIndex = destList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }
                    if (destList.isValidIndex(sourceIndex)) {
                        destList.setCurrentIndex(sourceIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist.
                destList.playerState = this.audioService.getState();
            }
            // Reached also when the service holds no playlist, which then takes destList.
            this.audioService.setPlaylist(destList);
            this.audioService.retryCount = 0;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences(0) opens this activity's own private preferences.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0.
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist later, restores the saved
     * scroll row, then runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, getTrackRowLayoutId()));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track paused on this playlist is not restarted; autoPlayTrack is
                // consumed either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing pending: return, leaving the flags as they are.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleId());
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
        return parentChecker.isReachable(this, THEME_ID);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over the playlist and starts at its current index, or 0 with no
                    // playlist; it leaves play-when-ready as the service has it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev341420.app396730.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent whatever playlist the service holds.
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local index moves and the list redraws, so the next play
                // starts from there.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter audioAdapter = this.playlistView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.SkipReason.MANUAL);
                    RecyclerView.Adapter audioAdapter = this.playlistView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves lookup state and the info dialog's contents; the scroll offset is read from the
        // live view only while the dialog is shown. The keys must match those onCreate reads.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hadTrackInfo;
        // Inflates the controls, wires buttons and the list, restores saved state, reads the
        // auto-play extra, then gets the playlist from the manager or straight from resource
        // arrays, and last sets volume, ad, rotation and colors.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleId());
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID: the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getDefaultThemeId(this);
        }
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hadTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as track info being shown.
            if (this.pendingItem != null) {
                hadTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request starts; its broadcast
        // will deliver the playlist.
        if (!isPlaylistLoadingOrExpanding()) {
            this.playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The age limit is DAY_IN_MILLIS, 86,400,000 ms, on a plain start and 0 when track
                // info was showing or pending.
                startPlaylistLoad(!this.showingTrackInfo && !hadTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Without expansion the playlist is built here from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = getPlaylistFolder();
                Playlist.PlaylistExpander trackExpander = expander.loadTracks(this, getTrackFilesId(), getTrackTitlesId(), getTrackDescriptionsId(), getTrackTypesId());
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                this.playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start still decides expandability; a restored one already has it from the
            // bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());
                this.refreshNeeded = this.playlistExpandable;
            }
            if (isPlaylistExpanding()) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys control music on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * -1 means take the primary color from the toolbar theme; any other value is used as the
     * primary color. The secondary is derived from the primary through that theme when one is
     * found, and otherwise equals the primary.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int currentThemeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (currentThemeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentThemeResId));
            }
        } else {
            this.primaryColor = swatchColor;
        }
        this.secondaryColor = this.primaryColor;
        int currentThemeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (currentThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentThemeResId), this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Sends LOAD with the playlist file name and maximum age; PlaylistManagerReceiver handles
     * PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED by expanding.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists
    private void startRefreshSpinner() {
        boolean spinnerPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            spinnerPending = false;
        }
        this.progressRunning = spinnerPending;
    }

    /**
     * Swatch -1 means none, so the controls keep their background; the secondary value goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int secondary) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex()) && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll row is saved first, so refreshPlaylistView restores it after the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text: the service's now playing text when prepared and not no_track, plus
                // the URI for URL items; otherwise the local current item; last, the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        String separator = nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying;
                        nowPlaying = separator + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    nowPlaying = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int which = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        which = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        which = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info, and its view is kept in trackInfoView for onPrepareDialog and
        // the scroll save; dialog 3 is an indeterminate progress dialog whose cancel stops the
        // lookup.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface baseDlg, int btnId) {
                        // Both ways of closing clear showingTrackInfo, so the dialog is not
                        // reopened after recreation.
                        Audioplayer_1625710869_bfb160fbc3.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface baseDlg) {
                        Audioplayer_1625710869_bfb160fbc3.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface baseDlg) {
                        // With no task running, as for an asset lookup waiting on the playlist,
                        // pendingItem stays set.
                        if (Audioplayer_1625710869_bfb160fbc3.this.infoTask != null) {
                            Audioplayer_1625710869_bfb160fbc3.this.infoTask.cancel(true);
                            Audioplayer_1625710869_bfb160fbc3.this.infoTask = null;
                            Audioplayer_1625710869_bfb160fbc3.this.pendingItem = null;
                            Audioplayer_1625710869_bfb160fbc3.this.removeDialog(3);
                        }
                    }
                });
                return pdlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section, artist, album, year, server statistics and description, shows its heading,
        // line and text when its field is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView desc = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (desc != null) {
                // A missing title shows track_has_no_title.
                desc.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View metadataHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View metadataLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView metadataText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (metadataHeading != null) {
                    metadataHeading.setVisibility(View.GONE);
                }
                if (metadataLine != null) {
                    metadataLine.setVisibility(View.GONE);
                }
                if (metadataText != null) {
                    metadataText.setVisibility(View.GONE);
                }
            } else {
                if (metadataHeading != null) {
                    metadataHeading.setVisibility(View.VISIBLE);
                }
                if (metadataLine != null) {
                    metadataLine.setVisibility(View.VISIBLE);
                }
                if (metadataText != null) {
                    metadataText.setText(this.trackInfoShoutcast);
                    metadataText.setVisibility(View.VISIBLE);
                }
            }
            View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descHeading != null) {
                descHeading.setVisibility(View.VISIBLE);
            }
            if (descLine != null) {
                descLine.setVisibility(View.VISIBLE);
            }
            if (descText != null) {
                descText.setText(this.trackInfoDescription);
                descText.setVisibility(View.VISIBLE);
                final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    // Scroll restoring happens only in the description branch, posted so it runs
                    // after the new text is laid out.
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, Audioplayer_1625710869_bfb160fbc3.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem: live streams go to TrackResolver unless
            // their URI last gave bad HTML, assets to AssetInfoTask, other items to UrlInfoTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        final TrackResolver.ItemInfoListener streamListener = createStreamListener(item);
                        // An error becomes ItemInfo.empty(), which showTrackInfo treats as a
                        // title-only result; bad HTML goes to the listener's onError with -1.
                        TrackInfoTask.Callback<ItemInfo> streamCallback = new TrackInfoTask.Callback<ItemInfo>() {
                            @Override
                            public void onResult(ItemInfo info) {
                                streamListener.onItemInfo(info);
                            }

                            @Override
                            public void onError() {
                                streamListener.onItemInfo(ItemInfo.empty());
                            }

                            @Override
                            public void onBadHtml(String html) {
                                streamListener.onError(html, -1);
                            }
                        };
                        TrackResolver resolver = new TrackResolver(streamCallback);
                        this.infoTask = resolver;
                        resolver.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose URI last gave bad HTML shows its title without querying.
                    this.handler.post(createTitleOnlyRunnable(item));
                    return;
                }
                this.pendingItem = item;
                // For files and non-live URLs, the tags found fill artist, album and year; a failed
                // lookup shows a toast.
                TrackInfoTask.Callback<TrackInfo> fileCallback = new TrackInfoTask.Callback<TrackInfo>() {
                    @Override
                    public void onResult(TrackInfo result) {
                        Audioplayer_1625710869_bfb160fbc3.this.infoTask = null;
                        Audioplayer_1625710869_bfb160fbc3.this.pendingItem = null;
                        Audioplayer_1625710869_bfb160fbc3.this.createTagCallback(item).onTrackInfo(result);
                    }

                    @Override
                    public void onError() {
                        Audioplayer_1625710869_bfb160fbc3.this.infoTask = null;
                        Audioplayer_1625710869_bfb160fbc3.this.pendingItem = null;
                        Audioplayer_1625710869_bfb160fbc3.this.createFailureRunnable().run();
                    }

                    @Override
                    public void onBadHtml(String html) {
                    }
                };
                if (item.isAsset()) {
                    // A lookup restored before the playlist has loaded waits for it, since asset
                    // paths are relative to its folder. PlaylistManagerReceiver starts it then.
                    if (this.playlist == null) {
                        return;
                    }
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    this.infoTask = assetTask;
                    try {
                        String actualPath = item.uri;
                        String assetFolder = this.playlist.folder;
                        // A non-empty folder is prefixed: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (!(assetFolder == null || "".equals(assetFolder))) {
                            actualPath = assetFolder + "/" + actualPath;
                        }
                        // openFd throws IOException when the asset cannot be opened, as for a
                        // compressed one; the title alone is then shown.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(actualPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(createTitleOnlyRunnable(item));
                        }
                        return;
                    }
                }
                UrlInfoTask streamTask = new UrlInfoTask(fileCallback);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing to look up, the dialog is removed in a later message rather than during
            // its own preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audioplayer_1625710869_bfb160fbc3.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed by its stored status:
        // EXPANDED expands again, SAVED reloads with a one-day age limit.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = readPlaylistStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible row is saved on every pause.
        saveScrollPosition();
        this.configRetained = false;
    }

    /**
     * Binds AudioService once per start, and AudioCacheService on every start (onStop unbinds
     * it), with flag 1 (BIND_AUTO_CREATE) creating the service if needed. Each
     * receiver is guarded by null, so repeated starts never register it twice. The receivers use
     * LocalBroadcastManager, so only in-process broadcasts reach them. A full UI refresh ends the
     * method.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("net.mivorio.dev341420.app396730.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app396730.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev341420.app396730.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev341420.app396730.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev341420.app396730.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev341420.app396730.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app396730.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app396730.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        bindService(new Intent("net.mivorio.dev341420.app396730.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Nine AudioCache actions share one prefix.
            for (String broadcast : new String[] {"LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "CANCELLED", "ERROR"}) {
                filter.addAction("net.mivorio.dev341420.app396730.AudioCache.broadcast." + broadcast);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is saving or expanding, cancels the
        // sync, unbinds AudioService if bound or still binding, unregisters every receiver, and
        // unbinds the cache service, which onStart binds on each start.
        if (this.playlistExpandable && !isPlaylistSavingOrExpanding()) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            // Unbinding covers a still-pending bind too; both flags drop so the next onStart binds
            // again.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        unbindService(this.cacheConnection);
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Both views are found again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner stops with the screen.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped only when the activity is
        // destroyed.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Reconciles cached download states with the playlist and the current playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Audioplayer_1625710869_bfb160fbc3 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing runs without a playlist and the cache service, and the result is then false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Storage and connectivity are sampled once per run, so every item is judged
                // against the same state.
                boolean haveStorage = DeviceState.isStorageAvailable();
                boolean haveNetwork = ConnectivityChecker.isConnected();
                if (this.activity.audioService != null) {
                    // Playback states are synced only for the service's own playlist; with another
                    // playlist currentItem is AudioItem.empty(), which matches no row.
                    boolean playlistsSame = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistsSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancelled run stops mid-list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlayingTrack = item.isSameItem(currentItem);
                            if (this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                // Pinned items stay pinned only with storage and the file present.
                                // Downloaded items become pinned under the same condition, and
                                // otherwise fall back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(haveStorage && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (haveStorage && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With network, a queued downloadable track is started; stale
                                // PLAYING or STREAMING marks on tracks the service is not playing
                                // become STOPPED.
                                if (haveNetwork && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!playlistsSame || !isPlayingTrack)) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row mirrors the service: playing and streaming gives
                            // STREAMING, playing otherwise PLAYING, paused PAUSED, and any other
                            // state leaves it unchanged.
                            if (playlistsSame && isPlayingTrack) {
                                CacheItem.CacheItemState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only pinning is reconciled: a pinned item whose file is
                    // gone is unpinned, and a DOWNLOADED one is pinned or reset to NONE.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (haveStorage && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPinned(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveStorage && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Runs on the UI thread; a cancelled run or one with no change leaves the list alone.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter audioAdapter = this.activity.playlistView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A loaded cache map is checked against the files on disk; any other cache change redraws the
     * list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.mivorio.dev341420.app396730.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audioplayer_1625710869_bfb160fbc3.this.startCacheSync();
            } else if (Audioplayer_1625710869_bfb160fbc3.this.playlistView != null && Audioplayer_1625710869_bfb160fbc3.this.playlistView.getAdapter() != null) {
                Audioplayer_1625710869_bfb160fbc3.this.playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * A running sync is cancelled; AsyncTask's serial executor starts the new one after it.
     */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The activity is set before execute, since doInBackground reads everything through it.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev341420.app396730.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev341420.app396730.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Acts only while the service plays this activity's playlist; broadcasts about another
     * playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1625710869_bfb160fbc3.this.isCurrentPlaylistPlaying()) {
                if ("net.mivorio.dev341420.app396730.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev341420.app396730.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or is not an AudioService.State name.
                    AudioService.State newState = AudioService.State.valueOf(stateName);
                    switch (newState) {
                        // Preparing shows the pause button at once and zeroes the position.
                        case Preparing:
                            if (Audioplayer_1625710869_bfb160fbc3.this.audioService != null) {
                                Audioplayer_1625710869_bfb160fbc3.this.setTrackTitle(Audioplayer_1625710869_bfb160fbc3.this.audioService.getNowPlayingText());
                            }
                            Audioplayer_1625710869_bfb160fbc3.this.updatePlayPauseButtons(true);
                            Audioplayer_1625710869_bfb160fbc3.this.hideTitleBlink();
                            if (Audioplayer_1625710869_bfb160fbc3.this.seekBar != null) {
                                Audioplayer_1625710869_bfb160fbc3.this.seekBar.setProgress(0);
                            }
                            Audioplayer_1625710869_bfb160fbc3.this.setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            Audioplayer_1625710869_bfb160fbc3.this.resetSeekBar();
                            Audioplayer_1625710869_bfb160fbc3.this.updatePlayPauseButtons(false);
                            Audioplayer_1625710869_bfb160fbc3.this.hideTitleBlink();
                            // A real title is blanked on stop, while no_track stays.
                            if (Audioplayer_1625710869_bfb160fbc3.this.statusText != null && !Audioplayer_1625710869_bfb160fbc3.this.statusText.equals(Audioplayer_1625710869_bfb160fbc3.this.getString(R.string.no_track))) {
                                Audioplayer_1625710869_bfb160fbc3.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing rebuilds the UI, which restarts the position updater.
                            Audioplayer_1625710869_bfb160fbc3.this.refreshPlaybackUi();
                            Audioplayer_1625710869_bfb160fbc3.this.updatePlayPauseButtons(true);
                            Audioplayer_1625710869_bfb160fbc3.this.hideTitleBlink();
                            break;
                        case Paused:
                            Audioplayer_1625710869_bfb160fbc3.this.updatePlayPauseButtons(false);
                            if (Audioplayer_1625710869_bfb160fbc3.this.titleBlinker != null) {
                                Audioplayer_1625710869_bfb160fbc3.this.titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change.
                    RecyclerView.Adapter audioAdapter = Audioplayer_1625710869_bfb160fbc3.this.playlistView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev341420.app396730.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audioplayer_1625710869_bfb160fbc3.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int seekPosition = intent.getIntExtra("net.mivorio.dev341420.app396730.extra.SEEK_POSITION", 0);
                        Audioplayer_1625710869_bfb160fbc3.this.seekBar.setProgress(seekPosition);
                        Audioplayer_1625710869_bfb160fbc3.this.setTimeCurrent(Audioplayer_1625710869_bfb160fbc3.formatTime(seekPosition));
                    }
                } else if ("net.mivorio.dev341420.app396730.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a new text while the service is stopped and a
                    // real title is shown blanks the title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audioplayer_1625710869_bfb160fbc3.this.getString(R.string.no_track);
                    } else if (Audioplayer_1625710869_bfb160fbc3.this.audioService != null && Audioplayer_1625710869_bfb160fbc3.this.audioService.getState() == AudioService.State.Stopped && Audioplayer_1625710869_bfb160fbc3.this.statusText != null && !Audioplayer_1625710869_bfb160fbc3.this.statusText.equals(Audioplayer_1625710869_bfb160fbc3.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audioplayer_1625710869_bfb160fbc3.this.setTrackTitle(nowPlaying);
                } else if ("net.mivorio.dev341420.app396730.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title, and refreshPlaybackUi keeps it since it is
                    // neither empty nor no_track.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audioplayer_1625710869_bfb160fbc3.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ((Audioplayer_1625710869_bfb160fbc3.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the swap: true when the service exists and holds either no
                // playlist or the same playlist as the old local one. For example a service
                // playing another screen's list gives false, and it keeps that list.
                boolean isCurrent = !(Audioplayer_1625710869_bfb160fbc3.this.audioService == null || (Audioplayer_1625710869_bfb160fbc3.this.audioService.getPlaylist() != null && !Audioplayer_1625710869_bfb160fbc3.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1625710869_bfb160fbc3.this.playlist)));
                // Modes are read before the swap, so the stored or current choice overrides what
                // the loaded list carries.
                Playlist.RepeatMode currentRepeatMode = Audioplayer_1625710869_bfb160fbc3.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audioplayer_1625710869_bfb160fbc3.this.getShuffleMode();
                Playlist currentPlaylist = Audioplayer_1625710869_bfb160fbc3.this.getManagerPlaylist();
                if (currentPlaylist != null) {
                    Audioplayer_1625710869_bfb160fbc3.this.playlist = currentPlaylist;
                    Audioplayer_1625710869_bfb160fbc3.this.playlist.repeatMode = currentRepeatMode;
                    Audioplayer_1625710869_bfb160fbc3.this.playlist.shuffleMode = currentShuffleMode;
                    Audioplayer_1625710869_bfb160fbc3.this.refreshPlaylistFromService(Audioplayer_1625710869_bfb160fbc3.this.playlist);
                    Audioplayer_1625710869_bfb160fbc3.this.refreshPlaylistView();
                    Audioplayer_1625710869_bfb160fbc3.this.updateIndicators();
                    // The loaded list is saved back through the manager.
                    Audioplayer_1625710869_bfb160fbc3.this.savePlaylist();
                    if (isCurrent) {
                        Audioplayer_1625710869_bfb160fbc3.this.audioService.setPlaylist(Audioplayer_1625710869_bfb160fbc3.this.playlist);
                        Audioplayer_1625710869_bfb160fbc3.this.audioService.retryCount = 0;
                    }
                    Audioplayer_1625710869_bfb160fbc3.this.refreshPlaybackUi();
                    if (Audioplayer_1625710869_bfb160fbc3.this.audioService != null && Audioplayer_1625710869_bfb160fbc3.this.isCurrentPlaylistPlaying() && Audioplayer_1625710869_bfb160fbc3.this.audioService.getState() == AudioService.State.Paused && Audioplayer_1625710869_bfb160fbc3.this.titleBlinker != null) {
                        Audioplayer_1625710869_bfb160fbc3.this.titleBlinker.start();
                    }
                }
            } else if ((Audioplayer_1625710869_bfb160fbc3.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No stored list, so it is built from resources.
                Audioplayer_1625710869_bfb160fbc3.this.expandPlaylist();
            } else if ((Audioplayer_1625710869_bfb160fbc3.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean isCurrent = !(Audioplayer_1625710869_bfb160fbc3.this.audioService == null || (Audioplayer_1625710869_bfb160fbc3.this.audioService.getPlaylist() != null && !Audioplayer_1625710869_bfb160fbc3.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1625710869_bfb160fbc3.this.playlist)));
                Playlist.RepeatMode currentRepeatMode = Audioplayer_1625710869_bfb160fbc3.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audioplayer_1625710869_bfb160fbc3.this.getShuffleMode();
                Playlist currentPlaylist = Audioplayer_1625710869_bfb160fbc3.this.getManagerPlaylist();
                if (currentPlaylist != null) {
                    Audioplayer_1625710869_bfb160fbc3.this.playlist = currentPlaylist;
                    Audioplayer_1625710869_bfb160fbc3.this.playlist.repeatMode = currentRepeatMode;
                    Audioplayer_1625710869_bfb160fbc3.this.playlist.shuffleMode = currentShuffleMode;
                    Audioplayer_1625710869_bfb160fbc3.this.refreshPlaylistFromService(Audioplayer_1625710869_bfb160fbc3.this.playlist);
                    Audioplayer_1625710869_bfb160fbc3.this.refreshPlaylistView();
                    Audioplayer_1625710869_bfb160fbc3.this.updateIndicators();
                    if (isCurrent) {
                        Audioplayer_1625710869_bfb160fbc3.this.audioService.setPlaylist(Audioplayer_1625710869_bfb160fbc3.this.playlist);
                        Audioplayer_1625710869_bfb160fbc3.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audioplayer_1625710869_bfb160fbc3.this.stopRefreshSpinner();
            } else if (!(Audioplayer_1625710869_bfb160fbc3.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
                // A SAVED broadcast and an ERROR without status fall through to the pending lookup
                // check; ERROR with a status returns before it, and valueOf throws on an unknown
                // status name.
                if ((Audioplayer_1625710869_bfb160fbc3.this.getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action) && (status = intent.getStringExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.STATUS")) != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audioplayer_1625710869_bfb160fbc3.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
            // An asset's track info lookup that waited for the playlist starts now, as a new
            // progress dialog is prepared.
            if (Audioplayer_1625710869_bfb160fbc3.this.playlist != null && Audioplayer_1625710869_bfb160fbc3.this.pendingItem != null && Audioplayer_1625710869_bfb160fbc3.this.pendingItem.isAsset() && Audioplayer_1625710869_bfb160fbc3.this.infoTask == null) {
                Audioplayer_1625710869_bfb160fbc3.this.removeDialog(3);
                Audioplayer_1625710869_bfb160fbc3.this.showDialog(3);
            }
        }
    }
}
