/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and offers per-track actions for ringtones and system sounds, sharing, track
 * info lookups and an offline cache kept by a bound AudioCacheService. The playlist comes from one
 * of two places. onCreate can build it at once from four resource arrays, or the PlaylistManager
 * service can load or expand it and announce the result as a local broadcast to
 * PlaylistManagerReceiver. Either way, attachPlaylistToService hands it to the audio service and
 * TrackListAdapter shows it. Playback state comes back through AudioServiceReceiver broadcasts and
 * a once-a-second progressRunnable, while CacheSyncTask reconciles each track's cache entry on a
 * background thread. onStart and onStop bracket the service bindings and receiver registrations,
 * and onSaveInstanceState and onCreate carry the track-info and progress state across recreation.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * Serves as the click listener for the control-strip buttons and as the TrackListAdapter's
 * selection and context-menu listener, so a tapped row arrives in onTrackSelected and a
 * long-pressed one in onCreateTrackMenu.
 */
public class Audioplayer_1625710868_47407e7c3b extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; its only use here is
     * isParentReachable, which passes this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentLookup =
            new MivorioActivity.ParentChecker();
    private static boolean isFirstLaunch = true;
    /**
     * Background color of the control strip, recorded only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private   int  toolbarSwatchColor;

    /**
     * True while the track info dialog (id 2) is meant to be up: showTrackInfo sets it, the
     * dialog's OK and cancel clear it, onPrepareDialog fills the dialog only while it is set, and
     * onCreate uses it to request the playlist with a maximum age of 0.
     */
    boolean   showingTrackInfo;     // serialized
    /**
     * Vertical scroll offset of the info dialog's text, read from its scroll view in
     * onSaveInstanceState and posted back in onPrepareDialog; each new result resets it to 0 so
     * the dialog opens at the top.
     */
    int trackInfoScrollY; // serialized
    /**
     * The six trackInfo strings are the dialog's sections; a null or empty one hides its heading,
     * divider and text, except the title, which falls back to the no-title string. All six are
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean     retainingConfig;
    /**
     * Theme resource id, -1 until onCreate asks AppInfo for the default; here it is only passed on
     * to AppInfo.getAppName when share text needs the app's name.
     */
    int         themeId;
    /**
     * True when the playlist is managed by the PlaylistManager service (loaded from a saved file,
     * expanded and saved back) rather than built directly from the resource arrays; it decides
     * what onCreate, onRestart and onStop do with the playlist.
     */
    private boolean     playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
     * refreshMenuItem stays null, which turns the spinner calls into flag updates only.
     */
    private boolean     needRefreshAction; // serialized
    /**
     * True only while a refresh spinner has been asked for before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved under StartProgressWhenActionReady so a
     * recreated screen shows the spinner again.
     */
    private boolean     progressAnimating; // serialized

    private AudioServiceReceiver   audioServiceReceiver;
    private SetRingtoneReceiver    setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * All four receivers are registered with this manager, so they only get broadcasts sent
     * through LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The latest cache reconciliation task; startCacheSync cancels it before starting another, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask               cacheSyncTask;

    /**
     * When set, track 0 is started at the first point where both a playlist and the audio service
     * are present: onServiceConnected starts it outright, refreshTrackList only if the service is
     * stopped or paused on another playlist. onCreate clears it.
     */
    private boolean     pendingRefresh;
    /**
     * Set as soon as bindService is called and kept after the connection arrives, so onStart does
     * not bind twice while a connection is still pending; onStop clears it together with
     * serviceBound after unbinding.
     */
    private boolean     bindRequested;
    private boolean     serviceBound;
    private boolean     cacheBound;
    /**
     * Taken from the LocalBinder in onServiceConnected, null until then and after onDestroy; most
     * actions check it and, without it, update only the screen's own playlist or do nothing.
     */
    private AudioService        audioService;
    /**
     * Null until the cache binding connects; without it the track menu treats every track as not
     * cached, and download or delete requests go to AudioCacheService as startService intents
     * instead of direct calls.
     */
    private AudioCacheService   audioCacheService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    /**
     * The refresh action item, captured in onCreateOptionsMenu; null before the menu exists or
     * when the action is removed, in which case startRefreshAnimation only records the request.
     */
    private   MenuItem          refreshMenuItem;
    /**
     * The screen's playlist; onServiceConnected can replace it with the service's copy, and load
     * or expansion broadcasts replace it with PlaylistManager's current playlist. Most handlers
     * check it for null first.
     */
    private   Playlist          playlist;

    private AudioCacheInterface         pendingCacheTask;
    /**
     * The pending ringtone request kept across the permission steps: the code is 1 for ringtone, 2
     * for notification sound and 3 for alarm sound, and both fields are -1 when nothing is
     * pending. They outlive the trip to the system settings screen and back and are reset when the
     * user declines, cancels or the request completes.
     */
    private int                         pendingPermissionCode;
    private int                         pendingTrackIndex;
    /**
     * The text last put in the title view, kept even when the view is missing; handlers compare it
     * with the no_track string to decide whether a stopped player blanks the title, and it is
     * saved as StatusText.
     */
    private String                      statusText;
    /**
     * The five allow flags are set to true by the constructor and not changed in this class; each
     * gates one context or options menu entry and the handler behind it.
     */
    private boolean                     allowRingtone;
    private boolean                     allowNotificationSound;
    private boolean                     allowAlarmSound;
    private boolean                     allowTrackShare;
    private boolean                     allowShare;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType  playerType;
    /**
     * These views are looked up lazily with findViewById and cached; onStop clears titleView and
     * seekBar so the next use looks them up again, and clearing seekBar also ends the
     * progressRunnable loop.
     */
    private SeekBar     seekBar;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private TextView    titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The info dialog's content view, inflated when dialog 2 is created; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View        trackInfoView;
    /**
     * Saved under the LastBad7Html key; isNewBadHtml compares a live stream's uri with this value,
     * and when they match the network lookup is skipped.
     */
    volatile String      lastBadHtml; // serialized
    /**
     * The running track info lookup; while it is non-null, PlaylistManagerReceiver does not
     * restart an asset lookup, and cancelling the progress dialog or destroying the screen cancels
     * it.
     */
    TrackInfoTask   trackInfoTask;
    /**
     * The item whose info is being fetched, saved as the GettingTrackInfo parcelable; a restored
     * value makes onCreate treat the info dialog as showing, and onPrepareDialog for dialog 3
     * removes that dialog when this is null.
     */
    AudioItem      pendingTrackInfoItem; // serialized
    /**
     * Reused by showToast, so each new message replaces the text of the toast on screen instead of
     * queueing another one.
     */
    private Toast               toast;
    /**
     * Both colors start as 0xDFFFFFFF and are recomputed by applyThemeColors; activeColor tints
     * the transport buttons, times, title and any mode that is on, inactiveColor tints the shuffle
     * and repeat indicators when they are off.
     */
    private int                 activeColor = 0xDFFFFFFF;
    private int                 inactiveColor = 0xDFFFFFFF;
    /**
     * Next visibility the blink tick applies to the current-time view; it flips on each tick.
     */
    private boolean             titleBlinkVisible;
    /**
     * Created with the activity, so the Runnables posted to it run on the main thread, where
     * dialogs may be shown and removed.
     */
    private final Handler       handler = new Handler();
    private int                 displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; onServiceConnected or
     * refreshTrackList, whichever first has both playlist and service, consumes it and sets it
     * back to -1.
     */
    private int                 autoPlayTrackIndex;

    /**
     * Only sets defaults; -1 in the index and code fields means none.
     */
    public Audioplayer_1625710868_47407e7c3b () {
        themeId = -1;
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        serviceBound = false;
        bindRequested = false;
        allowRingtone = true;
        allowNotificationSound = true;
        allowAlarmSound = true;
        allowTrackShare = true;
        allowShare = true;
        titleBlinkVisible = false;
        displayRotation = -1;
        autoPlayTrackIndex = -1;
    }

    /**
     * Request 50 is the system write-settings screen opened from requestWriteSettingsPermission.
     * If the user granted the permission there and a request is still pending, the storage
     * permission step runs next for the same code and track; otherwise the pending request is
     * dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything registers a receiver; onStart and onStop use this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1625710868_47407e7c3b_activity_title);
        // The control strip is inflated from its stub once; when the stub is missing, the controls
        // are looked up directly in the content view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id defined in the inflated layout, and onToolbarSwatchReady finds
            // the control strip by that id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a fresh instance, so these lookups run here and each found
        // control gets this activity as its click listener; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, since it is used without a null check;
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (themeId == -1) {
            themeId = AppInfo.getDefaultThemeId(this);
        }

        // Check for saved state from a previous incarnation
        boolean   showingInfo = false;
        // Saved state exists after a configuration change or process restart, and the keys read
        // here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            // Restore info display
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore any pending track info request
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as showing info, so the playlist below is
            // requested with a maximum age of 0, and the restored item stays in
            // pendingTrackInfoItem for dialog 3 to use.
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }

            // Restore track info values, if any
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore progress form
            statusText = savedInstanceState.getString("StatusText");
            // The control strip has been inflated by now, so the restored status text can be shown
            // at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore needRefreshAction
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlistExpandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for arguments
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Make sure we have a playlist, and get the show in motion
        pendingRefresh = false;
        // When PlaylistManager is not already loading, the playlist is requested or built here;
        // otherwise the running load answers through PlaylistManagerReceiver once onStart has
        // registered it.
        if (!Audioplayer_1625710868_47407e7c3b_PlaylistManager.isLoading(this)) {
            // isExpandable inspects the track types and files arrays, and its answer decides which
            // of the two paths is taken.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1625710868_47407e7c3b_track_types, R.array.Audioplayer_1625710868_47407e7c3b_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age in milliseconds passed to the load: 1000*60*60*24 = 86,400,000, one
                // day, or 0 when the info dialog is showing or a lookup was pending.
                long maxAge = ((showingTrackInfo || showingInfo) ? 0L : 1000L*60L*60L*24L);
                loadPlaylistService(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays with the saved shuffle and repeat modes, so the
                // list can be filled right away. The id is the class name, the same one
                // requestPlaylistExpansion uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1625710868_47407e7c3b/playlist_5";
                Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audioplayer_1625710868_47407e7c3b_track_files, R.array.Audioplayer_1625710868_47407e7c3b_track_titles, R.array.Audioplayer_1625710868_47407e7c3b_track_descriptions, R.array.Audioplayer_1625710868_47407e7c3b_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // No saved state, so this will be the initial creation.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1625710868_47407e7c3b_track_types, R.array.Audioplayer_1625710868_47407e7c3b_track_files);
            }
            // An expansion that is still running shows the refresh spinner; the menu does not
            // exist yet, so this only sets progressAnimating for onCreateOptionsMenu.
            if (Audioplayer_1625710868_47407e7c3b_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad loads it again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme;
        // onToolbarSwatchReady repaints them when it is called.
        applyThemeColors(-1);
    }

    /**
     * With a swatch, that color becomes activeColor. With -1, the toolbar theme's primary color is
     * used, and if the theme has no toolbar_theme attribute the previous activeColor (initially
     * 0xDFFFFFFF) stays. Because colors are ints, an opaque white swatch 0xFFFFFFFF equals -1 and
     * takes the theme path. inactiveColor is the theme's secondary color derived from activeColor,
     * or activeColor itself without a toolbar theme.
     */
    private void applyThemeColors (
            int                          swatchColor
    )
    {
        if (swatchColor != -1) {
            activeColor = swatchColor;
        } else {
            int   toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        inactiveColor = activeColor;
        int   toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play button
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView   textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The swatch becomes the control strip's background when it is not -1, and the secondary color
     * drives the button and text tints, with -1 again falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (
            int                             swatch,
            int                             secondary
    )
    {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String   [] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * Negative indices are ignored; any other index goes through playTrackAt, which sends nothing
     * when the adapter has no item there.
     */
    @Override
    public final void onTrackSelected (int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries sortedIndex, and onContextItemSelected reads the track back
     * from getItemId(). The group id selects the action: 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share, 6 track info, 11 to 19 the cache entries.
     */
    @Override
    public final void    onCreateTrackMenu (
            ContextMenu                     menu,
            int                             sortedIndex
    )
    {
        Playlist   playlist = this.playlist;
        // Without a playlist, or for an index the playlist rejects, the menu stays empty with no
        // header.
        if (playlist == null || !playlist.isValidIndex(sortedIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(sortedIndex);
        // The track info entry is only offered when an item exists; without one the generic title
        // is used and only the sound and share entries can appear.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, sortedIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // We may be able to save this as the current ringtone
        if (allowRingtone && hasTelephony()) {
            menu.add(1, sortedIndex, 0, R.string.audio_context_menu_ringtone);
        }

        // Can set as notification sound
        if (allowNotificationSound) {
            menu.add(2, sortedIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        // Can set as alarm sound
        if (allowAlarmSound) {
            menu.add(3, sortedIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Can share track info
        if (allowTrackShare) {
            menu.add(4, sortedIndex, 0, R.string.audio_context_menu_share);
        }

        // Cache entries follow the track's cache state; without the cache service it counts as
        // not cached.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            // Queued or downloading tracks offer only cancel. Tracks not pinned in the cache offer
            // download-and-play and download. Pinned tracks offer play, or resume when paused,
            // then pause while playing, stop while playing or paused, then reset position and
            // remove. For example, a pinned PAUSED track gets groups 15, 17, 18 and 19.
            if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                menu.add(13, sortedIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cacheItem.pinned) {
                menu.add(11, sortedIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, sortedIndex, 0, R.string.audio_context_menu_download);
            } else {
                boolean paused = cacheItem.state == CacheItem.CacheItemState.PAUSED;
                menu.add(paused ? 15 : 14, sortedIndex, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                if (cacheItem.state == CacheItem.CacheItemState.PLAYING) {
                    menu.add(16, sortedIndex, 0, R.string.audio_context_menu_pause);
                }
                if (paused || cacheItem.state == CacheItem.CacheItemState.PLAYING) {
                    menu.add(17, sortedIndex, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, sortedIndex, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, sortedIndex, 0, R.string.audio_context_menu_remove_from_cache);
            }
        }
    }

    /**
     * Decides whether the ringtone entry is offered and whether a ringtone may be set; a device
     * without a telephony service object counts as having a phone, and otherwise any phone type
     * but PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // No telephony service available, assume we have a phone
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the track index placed there by onCreateTrackMenu; -1 marks items that
        // did not come from it, and those go to the superclass.
        int   trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int   groupId = item.getGroupId();
        switch (groupId) {
            // Each sound action first needs the write-settings permission on API 23 and later.
            // When it is missing, the settings screen is requested and the flow continues in
            // onActivityResult; otherwise it moves on to the storage permission.
            case 1: // Ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: // share
                if (allowTrackShare) {
                    // The share text comes from buildNowPlayingText, and an empty result is
                    // replaced by the listening_to text with the app's name. The intent is only
                    // started when an item was found; otherwise a toast explains the failure.
                    String   nowListeningTo = "";
                    Intent   shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            nowListeningTo = buildNowPlayingText(audioItem);
                            if (nowListeningTo.length() == 0) {
                                nowListeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType ("text/plain");
                            shareIntent.putExtra (Intent.EXTRA_TEXT, nowListeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity (shareIntent);
                    }
                }
                break;

            // Groups 11 to 19 and 6 are handled here.
            default:
                switch (groupId) {
                    case 6: {   // track info
                        // The do-while(false) lets each check leave with break; the break after
                        // the loop then leaves the switch.
                        do {
                            if (playlist == null) {
                                break;
                            }
                            final AudioItem   trackInfoItem = playlist.getItem(trackIndex);
                            if (trackInfoItem == null) {
                                break;
                            }
                            // Recorded before showDialog(3), whose onPrepareDialog reads it to
                            // start the lookup.
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(3);
                        } while (false);
                        break;
                    }

                    // Cancelling works only through a connected cache service; without one the
                    // choice does nothing.
                    case 13: {  // cancel download
                        do {
                            if (playlist == null || audioCacheService == null) {
                                break;
                            }
                            AudioItem   audioItem = playlist.getItem(trackIndex);
                            if (audioItem == null) {
                                break;
                            }
                            audioCacheService.cancelDownload(audioItem.uri);
                        } while (false);
                        break;
                    }

                    // With the cache service connected, the entry is deleted directly; otherwise a
                    // DELETE intent carrying the track uri starts AudioCacheService to do it.
                    case 19: {  // remove from cache
                        do {
                            if (playlist == null) {
                                break;
                            }
                            AudioItem   audioItem = playlist.getItem(trackIndex);
                            if (audioItem == null) {
                                break;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                                break;
                            }
                            Intent   deleteCacheIntent = new Intent("net.mivorio.dev341420.app396730.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", audioItem.uri);
                            startService(deleteCacheIntent);
                        } while (false);
                        break;
                    }

                    // Resume and play both restart the track through playTrackAt, the same path a
                    // row tap takes.
                    case 15:        // resume
                    case 14:        // play
                        playTrackAt(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Stop and pause act only when the service is playing this playlist and the
                    // chosen track is its current one; playWhenReady is set to false before the
                    // stop intent is sent.
                    case 17:        // stop
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    // When the chosen track is the service's current one, playback is held, the
                    // service seeks to 0 and the cached size is set to 0. For other tracks only
                    // the cached size is reset, which needs the cache service. Rows are redrawn
                    // only if something changed.
                    case 18: {      // reset the saved position
                        if (audioService != null && playlist != null) {
                            boolean   refresh = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.retryCount = 0;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
                                }
                                refresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter   adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Download only: a connected cache service gets downloadFile, otherwise a
                    // DOWNLOAD intent with AUTOPLAY false starts the service. Live streams and
                    // items that are not downloadable are skipped, as in the menu.
                    case 12:    {   // download
                        do {
                            if (playlist == null) {
                                break;
                            }
                            AudioItem intentItem = playlist.getItem(trackIndex);
                            if (intentItem == null || !intentItem.isDownloadable() || intentItem.type.isLiveStream()) {
                                break;
                            }
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("net.mivorio.dev341420.app396730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", intentItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(intentItem.uri);
                            }
                        } while (false);
                        break;
                    }

                    // Download-and-play hands the cache service a PendingIntent that will start
                    // AudioService with a PLAY action for this track. The intent carries the
                    // track's playlist id, the PlaylistManager action prefix and, if present, the
                    // title.
                    case 11: {  // download and play
                        do {
                            if (playlist == null) {
                                break;
                            }
                            AudioItem intentItem = playlist.getItem(trackIndex);
                            if (intentItem == null || !intentItem.isDownloadable() || intentItem.type.isLiveStream()) {
                                break;
                            }
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents with equal intents and request codes are matched
                            // without comparing extras, and with flags 0 an existing match is
                            // returned unchanged, so a reused code could hand back the earlier
                            // track's extras.
                            int requestCode = IdGenerator.next();
                            String title = intentItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev341420.app396730.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev341420.app396730.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1625710868_47407e7c3b_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev341420.app396730.extra.TITLE", title);
                            }

                            // Lets the player reload the playlist when it needs to
                            Intent loadIntent = Audioplayer_1625710868_47407e7c3b_PlaylistManager.createLoadIntent(this, "Audioplayer_1625710868_47407e7c3b_playlist.json");
                            playIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent stops here with a toast, before any download is
                            // requested.
                            if (pendingPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // The connected service gets download with the PendingIntent;
                            // otherwise the same PendingIntent travels inside a DOWNLOAD intent
                            // with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(intentItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev341420.app396730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", intentItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } while (false);
                        break;
                    }

                    case 16:        // pause
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    // Groups not handled here go to the superclass.
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        // Every group handled above reports the item as consumed, even when its checks made it do
        // nothing.
        return true;
    }

    /**
     * WRITE_SETTINGS became a special permission granted in system settings on API 23 (M); on
     * older releases true is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Starts a PlaylistManager expansion. The manager's current playlist is set first, built from
     * an expander that has only the same path, modes and id as onCreate's, so the EXPAND intent
     * that follows finds it. The intent names the four resource arrays and the JSON file and asks
     * for a save after expanding. The result arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started here.
     */
    private void requestPlaylistExpansion () {
        Intent expandIntent = new Intent(
                "net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1625710868_47407e7c3b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1625710868_47407e7c3b/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audioplayer_1625710868_47407e7c3b_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_files);
        expandIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_titles);
        expandIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_types);
        expandIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME", "Audioplayer_1625710868_47407e7c3b_playlist.json");
        expandIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its context and both listeners, and
     * later only hands it the new playlist. The saved scroll position is applied each time, and
     * auto-play runs only when both playlist and service are present.
     */
    private void refreshTrackList () {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1625710868_47407e7c3b));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, the track starts only if the service is stopped,
            // or paused on a different playlist. With autoPlayTrackIndex 3, a stopped service
            // plays track 3, while a service paused on this same playlist, or playing anything, is
            // left alone. Either way the index is cleared so it does not fire again.
            if (autoPlayTrackIndex >= 0) {
                boolean   samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an auto-play index, track 0 starts only when a refresh is pending, under
                // the same stopped-or-paused-elsewhere rule.
                if (!pendingRefresh) {
                    return;
                }
                boolean   samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Builds "audio_event" from the lowercased type name.
     */
    private static String getAnalyticsEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Mode preferences live in a named file that any code can open by the same name, unlike the
     * list position, which uses this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("net.mivorio.dev341420.app396730.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadSavedShuffleMode supplies SEQUENTIAL as the default,
     * the playlist, service and SEQUENTIAL fallbacks below are reached only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode () {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(mode);
    }

    /**
     * Same precedence as getShuffleMode: the saved REPEAT_MODE, defaulting to OFF, normally
     * decides.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode () {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(mode);
    }

    /**
     * Scrolls to the saved listIndex, 0 when none was saved; refreshTrackList calls this after
     * each playlist change.
     */
    private void restoreListPosition () {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }

    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible;
     * findFirstCompletelyVisibleItemPosition returns -1 then, for example with an empty list or a
     * row taller than the view. The player state and current track are stored alongside, and
     * commit writes synchronously before returning.
     */
    private void saveListPosition () {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor   editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * PlaylistManager reads the playlist through its static setCurrentPlaylist, so that is set
     * before the SAVE intent is sent; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist () {
        Intent saveIntent = new Intent(
                "net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1625710868_47407e7c3b_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME", "Audioplayer_1625710868_47407e7c3b_playlist.json");
        Audioplayer_1625710868_47407e7c3b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Receives the two SetRingtoneService results while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String   action = intent.getAction();
            // Neither result needs handling here
            if ("net.mivorio.dev341420.app396730.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev341420.app396730.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls, but drops every broadcast while
     * the service's playlist is not this screen's, so another playlist's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void    onReceive (
                Context                         context,
                Intent                          intent
        )
        {
            String   action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev341420.app396730.broadcast.STATE_CHANGED".equals(action)) {
                String   state = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.STATE");
                // The STATE extra must name an AudioService.State constant; valueOf throws for
                // anything else, including a missing extra.
                AudioService.State   playState = AudioService.State.valueOf(state);
                switch (playState) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the position to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and blanks the title, unless the title already
                    // shows the no_track text.
                    case Stopped:  // reset
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused swaps in the play button and starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new
                // playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev341420.app396730.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown both on the seek bar and as
                // formatted text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev341420.app396730.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev341420.app396730.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. For a stopped service, a non-empty text is
                // blanked unless the title already reads no_track; so a stopped service reporting
                // text while the title shows a track name leaves an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"net.mivorio.dev341420.app396730.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev341420.app396730.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void    onReceive (
                Context                         context,
                Intent                          intent
        )
        {
            String   action = intent.getAction();
            // The loaded playlist is taken from PlaylistManager's static current playlist, not
            // from the intent.
            if ("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the field is replaced. It is true when the
                // service has no playlist or holds one matching the old screen playlist, and in
                // that case the service is switched to the new one below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the field is replaced and then reapplied, so the new
                // playlist carries the saved shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist   newList = Audioplayer_1625710868_47407e7c3b_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the playlist, with its current track aligned, before the
                    // list, the indicators and the saved file are updated.
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Controls are refreshed, and a paused player of this playlist resumes
                    // blinking.
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so an expansion is started instead.
                requestPlaylistExpansion();
            } else if ("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, since the EXPAND intent
                // already asked for a save, and the spinner is stopped.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1625710868_47407e7c3b_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                String   statusName = intent.getStringExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
            // An asset's track info lookup that waited for the playlist starts now, as a new
            // progress dialog is prepared.
            if (playlist != null && pendingTrackInfoItem != null && pendingTrackInfoItem.isAsset() && trackInfoTask == null) {
                removeDialog(3);
                showDialog(3);
            }
        }
    }

    /**
     * A loaded cache map is checked against the files on disk; any other cache change redraws the
     * list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void    onReceive (
                Context                         context,
                Intent                          intent
        )
        {
            if ("net.mivorio.dev341420.app396730.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if (trackList != null && trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * A running sync is cancelled; AsyncTask's serial executor starts the new one after it.
     */
    private void startCacheSync () {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it is set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void setTrackTitle (String text) {
        // statusText is updated even when the view cannot be found, so saved state and later
        // comparisons still see the text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Like the current-time setter, it looks up its view once and caches it.
     */
    private void setTotalTimeText (String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText (String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Used for a Stopped broadcast; the seek bar is looked up again if onStop cleared it.
     */
    private void resetSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking () {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * The view is made visible again because a blink tick may have left it invisible; nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlinking () {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display on and off while paused
    private BlinkRunner   blinkRunner = new BlinkRunner(new Runnable() {
        @Override
        public void    run () {
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the time and sets the flag, the second
                // shows it again, and so on.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Re-finds the seek bar on every call. With the service playing this playlist the bar is
     * enabled, and once the service is prepared its duration becomes the maximum. The title,
     * position and total time are then filled from the service, with -1 shown as 0:00, and a
     * playing service starts the one-second progressRunnable. In every other case the bar is
     * disabled, the times reset, the title shows no_track and the rows are redrawn.
     */
    private void updateControls () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean   seekEnabled = false;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int seekDuration = audioService.getDuration();
                seekBar.setMax(seekDuration);
                // The service text replaces the title only when there is none yet or it still
                // reads no_track, so an error message shown by a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String   nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                seekDuration = audioService.getDuration();
                if (seekDuration != -1) {
                    setTotalTimeText(TimeFormatter.format(seekDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekEnabled = true;
            // A new listener replaces the previous one on each call. Only user drags seek, and
            // only while the service still plays this playlist, though the time label follows the
            // drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        if (!seekEnabled) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter   adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons (boolean isPlaying) {
        // A playing service counts only if it plays this screen's playlist; afterwards exactly one
        // of the two buttons is visible, when both exist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reposts itself every second while the service plays; it ends when playback stops, when the
     * service is gone, or when onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * With the menu item present, the spinner layout becomes its action view and the flag is
     * cleared; without it, the flag records the request for onCreateOptionsMenu. So the saved flag
     * is true only for a request still waiting on the menu.
     */
    private void startRefreshAnimation () {
        boolean animationPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            animationPending = false;
        }
        progressAnimating = animationPending;
    }

    /**
     * Removes the spinner if the item exists and drops any waiting request.
     */
    private void stopRefreshAnimation () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressAnimating = false;
    }

    /**
     * True only when both exist and isSamePlaylist says the service's playlist is the screen's.
     */
    private boolean isPlayingCurrentPlaylist () {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the saved modes so the indicators match what the menus and buttons will use.
     */
    private void updateModeIndicators () {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Connection to AudioService; serviceBound tracks it and onStop unbinds it.
     */
    private ServiceConnection   serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder holds the service in serviceRef, whose get() supplies the instance.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar and buttons reflect the service before
            // the playlist is reconciled.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist cachedPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this screen's is adopted, so both
                // share one object and the service's current track shows in the list. An empty or
                // missing one is replaced by the screen's playlist, and a non-empty but different
                // one is left in the service.
                if (cachedPlaylist != null && cachedPlaylist.size() != 0) {
                    // Adopt the service's copy if it is the same playlist
                    if (playlist.isSamePlaylist(cachedPlaylist)) {
                        playlist = cachedPlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        TrackListAdapter   adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(cachedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // An auto-play index wins over a pending refresh, and whichever runs is consumed
                // here.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; bindRequested stays set, so onStart does not bind again
            // until onStop has reset it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the audio_cache.dat file, merges this
     * screen's own cache file, in that order, and starts a sync.
     */
    private ServiceConnection   cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1625710868_47407e7c3b_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Asks PlaylistManager to load the saved JSON playlist with the given maximum age; the answer
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistService (long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1625710868_47407e7c3b_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME", "Audioplayer_1625710868_47407e7c3b_playlist.json");
        loadIntent.putExtra("net.mivorio.dev341420.app396730.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept through a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object  onRetainCustomNonConfigurationInstance () {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * When sharing is allowed, the share item is pinned to the action bar with its icon. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShare) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and clears the pending item and the service reference. When
     * instance state is saved, that happens before onDestroy, so a pending lookup is already
     * stored by then.
     */
    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog   onCreateDialog (int id) {
        Dialog   dialog;
        switch (id) {
            case 2: // Track info
                // Inflated with no parent because the dialog supplies its own container; the view
                // is kept for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface                 dialog,
                                int                             which
                        )
                        {
                            // Either way of closing the info dialog clears showingTrackInfo, so it
                            // is not shown again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (
                                DialogInterface                 dialog
                        )
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // "Retrieving track info" dialog. Cancelable.
                ProgressDialog   progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) creates a fresh one; when no task is running it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (
                            DialogInterface                 dialog
                    )
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Each time it is shown, dialog 2 is refilled from the trackInfo fields, and dialog 3 starts
     * the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:{
                // Nothing is filled unless the dialog is flagged as showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional section hides its heading, divider and text together when its
                // value is null or empty, and shows all three otherwise.
                View   artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View   artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View   albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View   albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View   yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View   yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View   shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View   shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View   descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View   descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The restore is posted so it runs after the text has been laid out; only
                        // the description section restores the scroll.
                        final ScrollView   scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }

            case 3:
                // No pending item means nothing to fetch, so the dialog is removed in a later
                // main-thread turn rather than during its own preparation.
                if (pendingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run () {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                final AudioItem trackInfoItem = pendingTrackInfoItem;
                // Live streams use TrackResolver, assets use AssetInfoTask, and everything else
                // uses UrlInfoTask. They report back through the screen's ItemInfoListener,
                // DialogCallback, TrackInfoRunnable and ErrorToastRunnable.
                if (trackInfoItem.type.isLiveStream()) {
                    // When the uri matches lastBadHtml, the network lookup is skipped and
                    // TrackInfoRunnable is posted instead; otherwise TrackResolver runs on the
                    // uri, and an error is reported to the listener as ItemInfo.empty().
                    if (isNewBadHtml(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        final TrackResolver.ItemInfoListener streamListener = new Audioplayer_1625710868_47407e7c3b_ItemInfoListener(this, trackInfoItem);
                        TrackInfoTask.Callback<ItemInfo>   streamInfoCallback = new TrackInfoTask.Callback<ItemInfo>() {
                            @Override
                            public void onResult (ItemInfo itemInfo) {
                                streamListener.onItemInfo(itemInfo);
                            }

                            @Override
                            public void onError () {
                                streamListener.onItemInfo(ItemInfo.empty());
                            }

                            @Override
                            public void onBadHtml(String html) {
                                // The listener records the reported html in lastBadHtml, which
                                // changes what isNewBadHtml answers next time.
                                streamListener.onError(html, -1);
                            }
                        };
                        TrackResolver resolver = new TrackResolver(streamInfoCallback);
                        // Kept in trackInfoTask so cancelling the dialog or destroying the screen
                        // can cancel it.
                        trackInfoTask = resolver;
                        resolver.execute(new String[]{trackInfoItem.uri});
                    } else {
                        handler.post(new Audioplayer_1625710868_47407e7c3b_TrackInfoRunnable(this, trackInfoItem));
                    }
                    break;
                }

                pendingTrackInfoItem = trackInfoItem;
                // Both outcomes clear the task and pending item before reporting, so a later
                // broadcast or dialog preparation does not start the same lookup again; bad html
                // needs no handling for these items.
                TrackInfoTask.Callback<TrackInfo>   itemInfoCallback = new TrackInfoTask.Callback<TrackInfo>() {
                    @Override
                    public void onResult (TrackInfo trackInfo) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        new Audioplayer_1625710868_47407e7c3b_DialogCallback(Audioplayer_1625710868_47407e7c3b.this, trackInfoItem).onTrackInfo(trackInfo);
                    }

                    @Override
                    public void onError () {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        new Audioplayer_1625710868_47407e7c3b_ErrorToastRunnable(Audioplayer_1625710868_47407e7c3b.this).run();
                    }

                    @Override
                    public void onBadHtml(String html) {
                    }
                };
                if (trackInfoItem.isAsset()) {
                    // A lookup restored before the playlist has loaded waits for it, since asset
                    // uris are relative to its folder. PlaylistManagerReceiver starts it then.
                    if (playlist == null) {
                        break;
                    }
                    AssetInfoTask assetTask = new AssetInfoTask(itemInfoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String   fileName = trackInfoItem.uri;
                        // Asset uris are relative to the playlist's folder when it has one.
                        String folderPath = playlist.folder;
                        if (folderPath != null && !"".equals(folderPath)) {
                            fileName = folderPath + "/" + fileName;
                        }
                        // openFd throws IOException when the asset does not exist or cannot be
                        // opened as a file descriptor; the catch below clears the lookup and posts
                        // the error toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1625710868_47407e7c3b_ErrorToastRunnable(this));
                        }
                    }
                } else {
                    // Every other item is looked up by its uri through UrlInfoTask.
                    UrlInfoTask urlTask = new UrlInfoTask(itemInfoCallback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{trackInfoItem.uri});
                }
                break;
        }

    }

    /**
     * A null uri is never new; any other value that differs from lastBadHtml is, so a null
     * lastBadHtml with any uri gives true.
     */
    private boolean isNewBadHtml (
            String                          html
    )
    {
        return html != null && !html.equals(lastBadHtml);
    }


    /** Empties the track info fields before a lookup result fills them. */
    void clearTrackInfo () {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Drops the info view, so that the next showDialog(2) fills a new one from the fields. */
    void refreshTrackInfoViews () {
        removeDialog(2);
    }

    /** A new result is shown from its top. */
    void prepareTrackInfoDialog () {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the trackInfo fields and shows dialog 2. A null ItemInfo, or the object ItemInfo.empty()
     * returns (compared by reference), yields just the item title with no server block. Otherwise
     * a non-empty stream title is appended after a blank line. The five-line block then gives
     * online or offline (serverStatus 0 is offline), current and unique listeners, peak, maximum
     * and bitrate.
     */
    void showTrackInfo (
            final AudioItem                trackInfoItem,
            final ItemInfo                 itemInfo
    )
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(3);
                    if (itemInfo != null && itemInfo != ItemInfo.empty()) {
                        String   newline = System.getProperty("line.separator");
                        if (itemInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackInfoItem.title + newline + newline + itemInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        trackInfoShoutcast = getString(itemInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, itemInfo.currentListeners, itemInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, itemInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, itemInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, itemInfo.bitrate);
                    } else {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are cleared and the description comes from the
                    // playlist item, so the dialog shows nothing left over from an earlier lookup.
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }


    @Override
    protected String   getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected String   getActivityTitleForAnalytics () {
        return getString(R.string.Audioplayer_1625710868_47407e7c3b_activity_title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int   itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(itemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int   itemId = R.id.repeat_mode_off;
                // OFF and any other mode not listed check the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(itemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean   handled = false;

        switch (item.getItemId()) {
            // Scrolls to the playlist's current track when its index is valid; otherwise a toast
            // says there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The position is saved before expanding, so refreshTrackList scrolls back to it
                // when the expanded playlist arrives.
                saveListPosition();
                requestPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Repeat choices are ignored while no playlist is loaded.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String       title;
                StringBuilder sb = new StringBuilder();
                // A prepared service supplies the text: listening_to with its now-playing text
                // unless that is empty or no_track, then a space and the uri for URL items.
                // Without one, buildNowPlayingText describes the playlist's current item. An empty
                // result falls back to listening_to with the app's name.
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, title));
                    }
                    AudioItem   currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    sb.append(buildNowPlayingText(audioItem));
                }

                if (sb.length() == 0) {
                    sb.append(getString(R.string.listening_to, AppInfo.getAppName(this, themeId)));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra (Intent.EXTRA_TEXT, sb.toString());
                startActivity (shareIntent);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The screen's playlist is reshuffled first. The service's playlist is reshuffled only when
     * its order differs from the screen's, so when both fields hold the same object it is shuffled
     * once; with no screen playlist, SHUFFLE always reshuffles the service list. The rows, the
     * indicator and PLAYLIST_MODE are updated, and a non-empty message is toasted.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist   serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needReshuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (needReshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The rows follow the new order, so that a tap plays the track its row shows.
        if (trackList.getAdapter() != null) {
            trackList.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor   editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the plain icon in inactiveColor; SHUFFLE keeps the current icon and uses
     * activeColor; any other mode falls back to the plain icon in inactiveColor.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the screen's playlist and the REPEAT_MODE preference all get the new mode, so
     * the next getRepeatMode reads it back.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor   editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in inactiveColor; ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both ending with activeColor as their filter.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            int  color;
            switch (mode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int   primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatModeView.setColorFilter(primaryColor);
                    color = activeColor;
                    break;

                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds to AudioService and AudioCacheService and registers the four local receivers. onStop
     * undoes each of these, and a null receiver field means "not registered".
     */
    @Override
    public void onStart () {
        super.onStart();
        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when the service is neither connected nor already being bound; the START
        // intent carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev341420.app396730.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("net.mivorio.dev341420.app396730.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("net.mivorio.dev341420.app396730.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev341420.app396730.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The cache service is bound on each start and unbound on each stop.
        bindService(new Intent("net.mivorio.dev341420.app396730.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            // The nine cache actions are registered in one filter by prefixing each name.
            for (String broadcast : new String[] {"LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "CANCELLED", "ERROR"}) {
                intentFilter.addAction("net.mivorio.dev341420.app396730.AudioCache.broadcast." + broadcast);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        // Until the service connects, this shows the disabled, no-track state.
        updateControls();
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast (String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        // Saved on every pause so refreshTrackList can restore the scroll position later.
        saveListPosition();
        // A retained instance is marked only between onRetainCustomNonConfigurationInstance and
        // the next pause.
        retainingConfig = false;
    }

    /**
     * Only for expandable playlists: an EXPANDED status asks for a fresh expansion, and a SAVED
     * one reloads the file with a one-day maximum age (86,400,000 ms); other statuses do nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audioplayer_1625710868_47407e7c3b_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpansion();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long   maxAge = 1000L*60L*60L*24L;
                loadPlaylistService(maxAge);
            }
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        // An expandable playlist is saved on stop unless PlaylistManager is already saving.
        if (playlistExpandable && !Audioplayer_1625710868_47407e7c3b_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync is cancelled so it does not touch the list after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a connected or still connecting binding. bindRequested is reset here so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Paired with the bind that onStart makes on every start.
        unbindService(cacheConnection);
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart; with seekBar null,
        // the progress loop stops at its next tick.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is captured only while the info dialog is
     * showing; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup is saved as a parcelable item only when one exists.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View   scrollArea = trackInfoView.findViewById(R.id.scrollview);
            if (scrollArea != null) {
                trackInfoScrollY = scrollArea.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }

        int  id = view.getId();
        // Play needs a connected service; it hands the service this playlist and starts its
        // current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("net.mivorio.dev341420.app396730.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("net.mivorio.dev341420.app396730.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.SkipReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // step.
            switch (repeatMode) {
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

    /**
     * Marks the track as current and sends the service a PLAY intent for it. Nothing is sent if
     * the adapter has no item at trackIndex or the service is not bound.
     */
    private void playTrackAt (int trackIndex) {
        if (playlist != null) {
            // The current index is set before the adapter lookup, so it moves even when nothing is
            // sent.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;

        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev341420.app396730.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            // Cleared so the next title update looks the view up again.
            titleView = null;

            // When the service object exists but the binding is not marked connected, it binds
            // again with the PLAY intent; otherwise the controls are refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where possible
    private void attachPlaylistToService (Playlist playlist) {
        // Does nothing without a service or a playlist.
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service's playlist differs from this.playlist but is the same playlist, the new
        // list's current index is aligned with what the service plays. The service list's own
        // index is kept when it points at the played item; otherwise the item is searched in the
        // new list by object, then by uri. For example, if that index is -1 and the played item
        // sits at 7 in the new list, 7 becomes current. A different playlist makes the method
        // return without handing anything over.
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The service's state is copied into the playlist, and saveListPosition later stores
            // it as playerState.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * True only when the cache service exists, the name is non-empty and a file exists at the
     * service's path for it; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable (String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Checks, in order, that external storage is mounted, that the index holds an item, that the
     * item is not a live stream, and that a ringtone is only set on a device with telephony.
     * SetRingtoneService then receives the item, the playlist folder and the RingtoneManager type,
     * and any failure shows a toast.
     */
    private void setAsRingtoneOrSound (int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem   audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText (this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE){
                    Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("net.mivorio.dev341420.app396730.SetRingtoneService.AUDIO_ITEM", audioItem);
                    startIntent.putExtra("net.mivorio.dev341420.app396730.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("net.mivorio.dev341420.app396730.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(startIntent);
                }
            } else {
                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted () {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Appends whichever of album, artist and year are present, in parentheses after the title;
     * title Song, album Blue and year 1999 give "Song (Blue, 1999)", and URL items add a space and
     * the uri. An item without a title uses its uri, and one with neither yields empty text. The
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText (AudioItem audioItem) {
        String   nowPlayingText = "";
        if (audioItem != null) {
            do {
                String title = audioItem.title;
                if (title != null && title.length() > 0) {
                    String album = audioItem.album;
                    String artist = audioItem.artist;
                    String year = audioItem.year;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    if (hasAlbum || hasArtist || hasYear) {
                        String combinedAlbumArtist = title + " (";
                        if (hasAlbum) {
                            combinedAlbumArtist = combinedAlbumArtist + album;
                            if (hasArtist) {
                                combinedAlbumArtist = combinedAlbumArtist + ", " + artist;
                            }
                            if (hasYear) {
                                combinedAlbumArtist = combinedAlbumArtist + ", " + year;
                            }
                        } else  if (hasArtist) {
                            combinedAlbumArtist = combinedAlbumArtist + artist;
                            if (hasYear) {
                                combinedAlbumArtist = combinedAlbumArtist + ", " + year;
                            }
                        } else if (hasYear) {
                            combinedAlbumArtist = combinedAlbumArtist + year;
                        }
                        title = combinedAlbumArtist + ")";
                    }
                    if (audioItem.isUrl()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else  {
                    title = audioItem.uri;
                    if (title == null || title.length() <= 0) {
                        break;
                    }
                    title = audioItem.uri;
                }
                nowPlayingText = title;
            } while (false);
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName (int soundType) {
        int   id;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id= R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id= R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or
     * the system prompt follows, using the code 1 to 3 as the request code so
     * onRequestPermissionsResult can tell the actions apart. With it, the ringtone, notification
     * or alarm sound is set at once and the pending request is cleared.
     */
    private void requestRingtonePermission (int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog,int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because the dialog
                                // answer comes later; a cancel or negative choice clears it
                                // instead.
                                ActivityCompat.requestPermissions(Audioplayer_1625710868_47407e7c3b.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            switch (permissionCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50, so onActivityResult resumes the request; declining or cancelling drops it.
     */
    private void requestWriteSettingsPermission (int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog,int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev341420.app396730"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog (
            String                      message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    )
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Uses the pendingTrackIndex saved before the prompt and sets the sound only when the first
     * result is granted; an empty result array counts as denied. Every outcome clears the pending
     * request.
     */
    @Override
    public void onRequestPermissionsResult (
            int                             requestCode,
            String                          [] permissions,
            int                             [] grantResults
    )
    {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    // Brings the cache state of each track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1625710868_47407e7c3b activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing happens without a playlist and a connected cache service.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                // With the audio service present, the loop also tracks playback state; the else
                // branch below only reconciles pins.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the isCurrent checks below only count together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Each pass stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry loses its pin when storage is unavailable or its
                                // file is gone; an unpinned DOWNLOADED entry becomes pinned when
                                // its file is present and drops to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the CacheItem fetched before the updates above,
                                // so the earlier state decides these branches.
                                CacheItem.CacheItemState state = cacheItem.state;
                                // A queued entry starts downloading when the network is up, unless
                                // the item is a live stream or not downloadable; a PLAYING or
                                // STREAMING entry that is not the service's current track is set
                                // to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry becomes STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; in any other state it
                            // is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin reconciliation runs, and entries that
                    // need no change skip the changed flag.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; rows are redrawn only if the task was
            // not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
