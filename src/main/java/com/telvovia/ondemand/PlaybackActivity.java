/*
 * Full-screen player screen that plays a single movie or trailer, a series play list, or a live TV
 * channel through a native player SDK. Static launch methods pack the content into intent extras;
 * onCreate reads them, onResume asks for play-list asset details over the event bus, and
 * surfaceCreated builds a fresh player and opens either the direct URL or one resolved by
 * ODServiceManager. Player callbacks drive a MediaState field, and each change of that field sends
 * a viewing start or stop report; the resume point is saved to a local database on pause and at
 * the end of each title. Play lists are ordered by season and episode once every detail reply has
 * arrived or a 10 second timeout fires, then advance one episode at a time after a prompt.
 */
package com.telvovia.ondemand;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.AssetImage;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.Channel;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Series;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.event.AssetSeriesRetrieved;
import com.telvovia.api.event.SendViewingUpdateFailure;
import com.telvovia.api.event.TvViewingAlarmEvent;
import com.telvovia.api.event.ViewingAlarmEvent;
import com.telvovia.api.service.config.LannebexConfig;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.ondemand.osmp.util.VOPlayerUtils;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the surface callbacks that create the player, the controls callbacks for seeking and
 * play/pause, and the browse listener used when a recommendation is picked.
 */
public class PlaybackActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        PlaybackControlsFragment.Callbacks,
        BrowseCategoryFragment.OnAssetSelectedListener {

    // Encapsulation of all media state.
    // Can be used for pause/resume ( screen rotation)
    public enum MediaState {
        IDLE,
        PREPARING,
        READY,
        PLAYING,
        PAUSED,
        ERROR
    }

    static {
        // Runs once when the class loads; a failure to load the native library is caught and
        // printed, so the activity can still be created without it.
        Log.v("DRM", "Before loadLibrary, ViewRightVideoMarkClient");
        try {
            System.loadLibrary("ViewRightVideoMarkClient");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        Log.i("DRM", "After loadLibrary, ViewRightVideoMarkClient");
    }

    private static final String TAG = "PlaybackActivity";
    private ProgressBar mProgressBar;
    private PlaybackControlsFragment mPlaybackControls;

    private VOCommonPlayer m_sdkPlayer;
    VOOSMPOpenParam mOpenParam;
    VOOSMPType.VO_OSMP_SRC_FLAG mSourceFlag;
    VOOSMPType.VO_OSMP_SRC_FORMAT mFormat;
    private SurfaceView m_svMain;

    /**
     * Current playback state; every change goes through setMediaState so the viewing reports stay
     * in step with it.
     */
    private MediaState mState;
    private String mContentUrl;
    /**
     * True only when mResumePosition is above zero at onResume; checked when the source finishes
     * opening to decide whether to seek before starting.
     */
    private boolean mResumable;

    EventBus mBus = EventBus.getDefault();
    /**
     * Becomes -1 when the intent has no RESUME_POSITION, which leaves mResumable false; onPause
     * overwrites it with the player position.
     */
    private long mResumePosition = 0; // Position in movie to resume from

    // If we are playing IP TV
    private boolean mIsIpTv = false;
    private Channel mChannel = null;

    private Handler mHandler;

    /**
     * Used only for audio-only channels whose URL ends in .pls or .m3u; its completion listener
     * opens the first entry it parsed.
     */
    private PlaylistController mPlaylistController = new PlaylistController();

    /**
     * True for movies and every play list, false for trailers and channels; gates
     * updatePlayedRecord.
     */
    private boolean mStoreHistory;
    private String mAssetType;
    private DatabaseHelper mDbHelper;
    /**
     * Identifies one viewing session in the reports; created by the first playing report and
     * cleared by each stopped report.
     */
    private UUID mViewingSessionUUID;

    private Asset mAsset;
    /**
     * For play lists, first collects detail replies in arrival order, then after doPlayAll holds
     * them ordered by season and episode; next-episode lookups index into it.
     */
    private List<Asset> mAssetList;

    /**
     * Ids to play, from the start asset to the end of the launched array; its size is the number
     * of detail replies awaited.
     */
    private List<Integer> mAssetIdList;

    /**
     * Season number to its episodes, filled by doPlayAll.
     */
    private Map<Integer, List<Asset>> mSeasonToAssetsMap;

    /**
     * Play-list price from the intent; a value above zero makes each next episode subject to a
     * purchase check.
     */
    private float mPrice = 0;

    /**
     * Recommended series episode, kept until its series details arrive for handleSeriesUpdate.
     */
    private Asset mSelectedAsset;
    private String mCategoryGroup;

    /**
     * Trailers play the asset's trailer URL with no history, always under the on_demand category
     * group.
     */
    public static void launchTrailer(Context context, Asset asset){
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra("ASSET_TYPE", "trailer");
        intent.putExtra("ASSET", asset);
        intent.putExtra("URL", asset.getTrailer());
        intent.putExtra("STORE_HISTORY", false);
        intent.putExtra("CATEGORY_GROUP", "on_demand");
        context.startActivity(intent);
    }

    /**
     * Movies store history; resumePosition is used only if it is above zero.
     */
    public static void launchMovie(Context context, Asset asset, String categoryGroup, long resumePosition){
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra("ASSET_TYPE", "movie");
        intent.putExtra("ASSET", asset);
        intent.putExtra("URL", asset.getMovie());
        intent.putExtra("STORE_HISTORY", true);
        intent.putExtra("RESUME_POSITION", resumePosition);
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        context.startActivity(intent);
    }

    /**
     * Starts a play list at its first id, since START_ASSET_ID defaults to the first array entry
     * in onCreate.
     */
    public static void launchPlayList(Context context, int[] assetIdList, String categoryGroup, float price){
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra("ASSET_TYPE", "play_list");
        intent.putExtra("ASSET_ID_LIST", assetIdList);
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        intent.putExtra("PRICE",price);
        context.startActivity(intent);
    }

    /**
     * Starts a play list at startAssetId, seeking to resumePosition within that first episode.
     */
    public static void launchPlayList(Context context, int[] assetIdList, String categoryGroup, float price, int startAssetId, long resumePosition){
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra("ASSET_TYPE", "play_list");
        intent.putExtra("ASSET_ID_LIST", assetIdList);
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        intent.putExtra("PRICE",price);
        intent.putExtra("START_ASSET_ID", startAssetId);
        intent.putExtra("RESUME_POSITION", resumePosition);
        context.startActivity(intent);
    }

    /**
     * Channels carry their own playback URL, read in onCreate; no history is stored.
     */
    public static void launchIpTv(Context context, Channel channel){
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra("ASSET_TYPE", "iptv");
        intent.putExtra("STORE_HISTORY", false);
        intent.putExtra("CHANNEL", channel);
        context.startActivity(intent);
    }

    /**
     * Reads the launch extras into fields, trims a play list to start at the chosen episode,
     * restores position and state after recreation, and wires the error button and the audio
     * play-list callbacks. Playback itself waits for the surface.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playback);

        mProgressBar = findViewById(R.id.progressBar);
        mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        mAssetType = getIntent().getStringExtra("ASSET_TYPE");

        mAssetIdList = new ArrayList<Integer>();
        mAssetList = new ArrayList<Asset>();
        mSeasonToAssetsMap = new HashMap<>();

        // Play lists always store history and learn their assets from the ids later, so mAsset and
        // mContentUrl stay null here.
        if (mAssetType.equals("play_list")){
            mStoreHistory = true;

            int[] assetIdsArr = getIntent().getIntArrayExtra("ASSET_ID_LIST");
            int startAssetId = getIntent().getIntExtra("START_ASSET_ID", assetIdsArr[0]);
            if (savedInstanceState != null) {
                // A recreated player starts the list again from the episode it was playing.
                startAssetId = savedInstanceState.getInt("ASSET_ID", startAssetId);
            }
            mPrice = getIntent().getFloatExtra("PRICE", 0);
            int startPosition = 0;
            boolean foundStartAsset = false;
            // The loop does not stop at a match, so a repeated id starts at its last occurrence;
            // for ids [5, 7, 9] and start 7, startPosition is 1 and the list kept is [7, 9].
            for (int i = 0; i < assetIdsArr.length; i++) {
                if(assetIdsArr[i] == startAssetId) {
                    startPosition = i;
                    foundStartAsset = true;
                }
            }
            // An unknown start id is recorded to Crashlytics with the site, location and full id
            // list, and the list then plays from its first entry.
            if(!foundStartAsset){
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (int i = 0; i < assetIdsArr.length; i++) {
                    sb.append(assetIdsArr[i]);
                    if(i != assetIdsArr.length - 1){
                        sb.append(",");
                    }
                }
                sb.append("]");
                FirebaseCrashlytics.getInstance().recordException(new Throwable(
                    "ODS-2156: \nSiteId: " + ODServiceManager.instance().getSiteId() +
                    "\nLocation: " + ODServiceManager.instance().getLocation() +
                    "\nassetIds: " + sb +
                    "\nstartAssetId: " + startAssetId
                ));
                Log.e(TAG, "onCreate: startAssetId " + startAssetId + " not found");
            }
            for (int i = startPosition; i < assetIdsArr.length; i++) {
                mAssetIdList.add(assetIdsArr[i]);
            }
            Log.d(TAG, "onCreate: mAssetIdList: " + mAssetIdList.size());

        }else{
            // Movies, trailers and channels take history, asset and URL from the extras; channels
            // replace the URL below.
            mStoreHistory = getIntent().getBooleanExtra("STORE_HISTORY", false);
            mAsset = (Asset) getIntent().getSerializableExtra("ASSET");
            mContentUrl = getIntent().getStringExtra("URL");
        }

        // Shared by movies and play lists; -1 when absent.
        mResumePosition = getIntent().getLongExtra("RESUME_POSITION", -1);
        mCategoryGroup = getIntent().getStringExtra("CATEGORY_GROUP");

        // No viewing session exists yet, so the stopped report this triggers only logs and
        // returns.
        setMediaState(MediaState.IDLE);
        if (savedInstanceState != null) {
            // A saved position overrides the one from the intent; STATE is saved only when a
            // player existed, so it can come back null. A play list stays IDLE, so onResume asks
            // for its assets again.
            mResumePosition = savedInstanceState.getLong("POSITION", 0);
            if (!mAssetType.equals("play_list")) {
                mState = (MediaState) savedInstanceState.getSerializable("STATE");
            }
        }

        // The OK button on the error pane shown by handleError closes the screen.
        findViewById(R.id.error_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        hideUI();
        mHandler = new Handler();

        // The controls fragment comes from the layout, so it exists before setIpTvInfo and the
        // listeners below use it.
        mPlaybackControls = (PlaybackControlsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.playback_controls_fragment);

        // For channels the URL comes from the channel, and the controls show its name and number
        // instead of a title and duration.
        if (mAssetType.equals("iptv")) {
            mIsIpTv = true;
            mChannel = (Channel) getIntent().getSerializableExtra("CHANNEL");
            mContentUrl = mChannel.getPlaybackUrl();
            mPlaybackControls.setIpTvInfo(mChannel.getAudioOnly(), mChannel.getName(), Integer.toString(mChannel.getNumber()));
        }

        // Only the first parsed entry is opened; an empty result leaves nothing playing.
        mPlaylistController.setOnCompleteListener(new PlaylistController.OnComplete() {
            @Override
            public void onComplete(List<String> urls) {
                if(urls.isEmpty()){
                    Log.d(TAG, "PlaylistController: Playlist is empty");
                }else {
                    mContentUrl = urls.get(0);
                    openPlayback(mContentUrl); // Only the first playlist entry is played
                }
            }
        });

        // Load or parse failures are only logged, so the screen stays without playback.
        mPlaylistController.setOnErrorListener(new PlaylistController.OnError() {
            @Override
            public void onError(int what, int extra) {
                Log.d(TAG, "PlaylistController onError: Failed To Load/Parse Playlist");
            }
        });
    }

    /**
     * Makes the video surface visible again after onStop hid it, and re-hides the system bars 3
     * seconds after they appear.
     */
    @Override
    protected void onStart(){
        if (m_svMain != null) {
            m_svMain.setVisibility(View.VISIBLE);
        }
        super.onStart();

        // Setup auto hide UI timer
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // The system bars are visible.
                    // Launch timer to re-hide UI
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideUI();
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Restarts the app if the service manager lost its state; otherwise registers for events,
     * decides whether to seek on open, asks for play-list details and attaches the surface
     * callback that starts playback.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onResume() {
        super.onResume();

        // The restart is an alarm about 1 second ahead that opens StartupActivity, and
        // finishAffinity closes this task, so nothing below runs.
        if(!ODServiceManager.instance().isInitalised()){
            Log.d(TAG, "onResume: ODServiceManager state unknown: RESTARTING APP!!!");
            Intent intent = new Intent(this, StartupActivity.class);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 1000, pendingIntent);
            finishAffinity();
            return;
        }

        // Registration comes before the detail requests so their replies can reach
        // handleAssetUpdate.
        mBus.register(this);

        // Example: 0 or the -1 default gives false, so playback starts from the beginning.
        mResumable = mResumePosition > 0;

        // Asset details for a playlist are requested only while IDLE and before doPlayAll has
        // picked an asset; each reply arrives as an AssetDetailsRetrieved event. Every id is asked
        // again, so replies kept from before a pause are dropped.
        if (mState == MediaState.IDLE) {
            if(mAssetType.equals("play_list") && mAsset == null) {
                mAssetList.clear();
                // doPlayAll cancels this timeout, whether it runs on the last reply or from the
                // timeout itself; onPause cancels it too.
                mHandler.postDelayed(mTimeoutAssetRequestRunnable, 10000); // To play if we fail to get all requested assets within 10 secs
                final Context context = this;
                // The requests go out from a background thread, one per id in mAssetIdList.
                new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... voids) {
                        for (Integer assetId : mAssetIdList) {
                            Log.d(TAG, "onResume: requestAssetDetails " + assetId);
                            ODServiceManager.instance().requestAssetDetails(context, assetId, mCategoryGroup);
                        }
                        return null;
                    }
                }.execute();
            }
        }

        // surfaceCreated fires once the surface exists and creates the player, so nothing is
        // opened before this point.
        m_svMain = findViewById(R.id.svMain);
        m_svMain.getHolder().addCallback(this);
        m_svMain.getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Saves the position and play record while the player still exists, then stops and closes it;
     * the player object is kept until a new surface replaces it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Read before stop and close so the saved resume point is the real one.
        mResumePosition = getCurrentPosition();
        updatePlayedRecord();
        // onResume posts the timeout again while the play list still waits for its assets.
        mHandler.removeCallbacks(mTimeoutAssetRequestRunnable);

        if (m_sdkPlayer != null) {
            m_sdkPlayer.stop();
            m_sdkPlayer.close();
        }

        mBus.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a player nothing is saved, and onCreate then falls back to position 0. onPause
        // has closed the player already, so the position it read then is saved.
        if (m_sdkPlayer != null) {
            outState.putLong("POSITION", mResumePosition);
            outState.putSerializable("STATE", mState);
            if (mAsset != null) {
                outState.putInt("ASSET_ID", mAsset.getId());
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hiding the surface releases it, so showing it in onStart leads to a new surfaceCreated
        // and a new player.
        if (m_svMain != null) {
            m_svMain.setVisibility(View.GONE);
        }
    }

    /**
     * Stops, closes and destroys any player, then releases the database helper taken in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (m_sdkPlayer != null) {
            m_sdkPlayer.stop();
            m_sdkPlayer.close();
            m_sdkPlayer.destroy();
        }
        OpenHelperManager.releaseHelper();
    }

    // Start posting updates to control fragment after playback has started
    @SuppressLint("DefaultLocale")
    private void startControlUpdates() {
        // Called on video render start: fills the controls with duration, position and title, then
        // starts the position timer. Channels return at once.
        if (mIsIpTv)
            return; // Don't update info as there is none to show over IPTV

        // Setup initial values
        mPlaybackControls.setDuration(m_sdkPlayer.getDuration());
        mPlaybackControls.setPosition(m_sdkPlayer.getPosition());
        mPlaybackControls.setIsPlaying(true);
        String friendlyTitle = "";
        // Series episodes get a prefix, so season 2 episode 5 gives "S2-E5 " before the title.
        if(mAsset.getSeries() != null){
            friendlyTitle = String.format("S%d-E%d ", mAsset.getSeries().getSeasonNumber(), mAsset.getSeries().getEpisodeNumber());
        }
        mPlaybackControls.setTitle(friendlyTitle + mAsset.getTitle());

        // Launch timer to update position
        mHandler.post(mUpdatePositionRunnable);
    }

    /**
     * Seek requested from the controls, passed straight to the player.
     */
    @Override
    public void positionChanged(long newPosition) {
        m_sdkPlayer.setPosition(newPosition);
    }

    /**
     * Ignored until a player exists; isPlaying is the state the controls want, and the state
     * change sends the matching viewing report.
     */
    @Override
    public void playPausePressed(boolean isPlaying) {
        if (null == m_sdkPlayer) {
            return;
        }

        if(isPlaying){
            m_sdkPlayer.start();
            setMediaState(MediaState.PLAYING);
        }else {
            m_sdkPlayer.pause();
            setMediaState(MediaState.PAUSED);
        }
    }

    /**
     * Hides the action bar and enters immersive full screen; the listener set in onStart calls
     * this again 3 seconds after the bars reappear.
     */
    public void hideUI() {
        // Hide UI:
        ActionBar actionBar = getActionBar();
        if (null != actionBar)
            actionBar.hide();
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    // Error Handling
    void handleError() {
        // Moving to ERROR sends the stopped report and clears the session, so the IDLE change
        // right after only sets the state.
        mPlaybackControls.setEnabled(false);
        setMediaState(MediaState.ERROR);
        findViewById(R.id.error_pane).setVisibility(View.VISIBLE);
        setMediaState(MediaState.IDLE);

        // With the resource flag on, the service manager is told the streamer failed.
        if(getResources().getBoolean(R.bool.failover_on_media_errors)) {
            // Report the streamer error to the ODServiceManager
            ODServiceManager.instance().onStreamerError();
        }
    }

    // Play the selected URL
    private void openPlayback(String url) {
        Log.d(TAG, "openPlayback(): Opening PlaybackURL:\"" + url + "\"");
        // Opening is asynchronous, per the flag set in surfaceCreated; the result is only logged
        // and playback continues from the OPEN_FINISHED event.
        VOOSMPType.VO_OSMP_RETURN_CODE ret = m_sdkPlayer.open(url, mSourceFlag, mFormat, mOpenParam);
        Log.d(TAG, "openPlayback(): open result = " + ret.name());
    }

    /**
     * Only recorded to Crashlytics; the screen shows no error for an unavailable stream.
     */
    private void onPlayError() {
        FirebaseCrashlytics.getInstance().recordException(new Exception("Playback error for asset: " + mAsset.getId()));
    }

    /**
     * Each new surface gets a new player and open settings, then the content is opened: channels
     * directly or through the playlist controller, other content through a resolved streamer URL.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initVOSDK();

        Log.d(TAG, "surfaceCreated: ");

        mFormat = VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
        mSourceFlag = VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
        mOpenParam = new VOOSMPOpenParam();

        // Decoder flags are OR-ed bit values: hardware video chosen automatically plus MediaCodec
        // audio.
        int decoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue() |
                VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
        // A product name containing sdk marks an emulator, where software video decoding is used
        // instead.
        if(Build.PRODUCT.contains("sdk")){
            Log.d(TAG, "surfaceCreated: Running on emulator, using SW decode");
            decoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue() |
                    VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
        }

        mOpenParam.setDecoderType(decoderType);

        Log.d(TAG, "surfaceCreated: mAssetType=" + mAssetType);
        if (mIsIpTv) {
            // Only audio-only channels whose URL ends in .pls or .m3u, compared in lower case, are
            // parsed first.
            if (mChannel.getAudioOnly() && mChannel.getPlaybackUrl() != null && isPlaylist(mChannel.getPlaybackUrl().toLowerCase(Locale.getDefault()))) {
                // Handle audio url playlists
                mPlaylistController.play(mContentUrl);
            } else {
                openPlayback(mContentUrl);
            }
        }else{
            // Reads as (play list and not IDLE) or not a play list: a play list still IDLE is
            // opened by doPlayAll once its assets are known.
            if (mAssetType.equals("play_list") && mState != MediaState.IDLE || !mAssetType.equals("play_list")) {
                ODServiceManager.instance().getAvailablePlaybackUrlAsync(this, mContentUrl, new ODServiceManager.PlaybackUrlResult() {
                    @Override
                    public void onStreamerFound(String url) {
                        // Every non-channel type reaches here, so recommendations are requested
                        // for the current asset before opening.
                        if (mAssetType.equals("play_list") || mAssetType.equals("movie") || mAssetType.equals("trailer") ) {
                            mPlaybackControls.getRecommendations(String.valueOf(mAsset.getId()), mCategoryGroup);
                        }

                        openPlayback(url);
                    }

                    @Override
                    public void streamUnavailable() {
                        onPlayError();
                    }
                });
            }
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // No need to handle this.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Matches by extension only; the argument must already be lower case.
     */
    private boolean isPlaylist(String urlLower) {
        return urlLower.endsWith(".pls") || urlLower.endsWith(".m3u");
    }

    /**
     * Creates a player bound to m_svMain, scaled to the display, licensed, given DRM server
     * settings when configured, and hooked to m_listener.
     */
    private void initVOSDK() {
        // A new surface gets a new player; the one before it is destroyed.
        if (m_sdkPlayer != null) {
            m_sdkPlayer.destroy();
        }
        m_sdkPlayer = VOPlayerUtils.createPlayer(this);
        VOOSMPType.VO_OSMP_RETURN_CODE ret;
        ret = m_sdkPlayer.setView(m_svMain);
        Log.d(TAG, "initVOSDK: setView " + ret.name());

        // Zoom the video to fit the display
        DisplayMetrics dm = new DisplayMetrics();
        // The zoom rectangle covers the whole display, so 1920 by 1080 pixels gives Rect(0, 0,
        // 1920, 1080).
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect displayRect = new Rect(0,0,dm.widthPixels, dm.heightPixels);
        ret = m_sdkPlayer.setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_MAX, displayRect);
        Log.d(TAG, "initVOSDK: setZoomMode" + ret.name());
        VOPlayerUtils.setLicence(this, m_sdkPlayer, "voVidDec.dat");

        ODServiceManager dsm = ODServiceManager.instance();
        // DRM settings are applied only when the service is initialised and its config has an OTT
        // host.
        if(dsm.isInitalised() && dsm.getVmConfig() != null && dsm.getVmConfig().getOtt() != null && dsm.getVmConfig().getOtt().getHost() != null) {
            final LannebexConfig vmConfig = dsm.getVmConfig();
            String serverAddress = vmConfig.getOtt().getHost();
            // A port above zero is appended, so host "ott" with port 8443 gives "ott:8443";
            // otherwise the host alone is used.
            if(vmConfig.getOtt().getPort() > 0) {
                serverAddress += ":" + vmConfig.getOtt().getPort();
            }
            VOPlayerUtils.setDrm(this, m_sdkPlayer, getServerInfo(serverAddress));
        }
        m_sdkPlayer.setOnEventListener(m_listener);
    }

    private VOOSMPVerificationInfo getServerInfo(String host){
        VOOSMPVerificationInfo verInfo = new VOOSMPVerificationInfo();
        verInfo.setDataFlag(1);
        verInfo.setVerificationString(host);
        Log.d(TAG, "getServerInfo: host: " + host);
        return verInfo;
    }

    /**
     * Returns 0 when no player exists yet.
     */
    private long getCurrentPosition(){
        return m_sdkPlayer != null ? m_sdkPlayer.getPosition() : 0;
    }

    /**
     * Refreshes the controls position and reposts itself every 250 ms while the player reports
     * playing, so it stops by itself on pause or end; PLAYING state changes and
     * startControlUpdates start it again.
     */
    private Runnable mUpdatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            if(mIsIpTv)
                return; // Nothing to update for IPTV (no duration)

            mPlaybackControls.setPosition(m_sdkPlayer.getPosition());

            if(m_sdkPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
                mHandler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Fires 10 seconds after the detail requests so a play list starts with whatever replies have
     * arrived.
     */
    private Runnable mTimeoutAssetRequestRunnable = new Runnable() {
        @Override
        public void run() {
            doPlayAll();
        }
    };

    /**
     * Turns player events into state changes, spinner and button visibility, seeking and
     * end-of-content handling.
     */
    private VOCommonPlayerListener m_listener = new VOCommonPlayerListener() {
        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object pValue) {
            Log.d("VOPlayer", "onVOEvent: " + nID.name());

            VOOSMPType.VO_OSMP_RETURN_CODE ret = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            switch (nID) {
                case VO_OSMP_CB_VIDEO_RENDER_START:
                    setMediaState(MediaState.PLAYING);
                    if(mProgressBar != null){
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mPlaybackControls.showPlayPauseButton(true);
                    }
                    startControlUpdates();
                    break;
                // After the asynchronous open: seek to the resume point if needed, then start.
                case VO_OSMP_SRC_CB_OPEN_FINISHED:
                    setMediaState(MediaState.READY);
                    if (mResumable) {
                        m_sdkPlayer.setPosition(mResumePosition);
                    }
                    ret = m_sdkPlayer.start();
                    Log.d("VOPlayer", "onVOEvent: start " + ret.name());
                    break;
                // At the end of content the player is stopped and closed but kept, so
                // playNextMovie can open the next URL on it.
                case VO_OSMP_CB_PLAY_COMPLETE:
                    setMediaState(MediaState.IDLE);

                    m_sdkPlayer.stop();
                    m_sdkPlayer.close();

                    if(!mAssetType.equals("play_list")) {
                        finish();
                    }else{
                        // Clearing the resume point means the next episode opens from its start.
                        mResumable = false;
                        mResumePosition = 0;
                        updatePlayedRecord();

                        // Work out if have next asset in the play list:
                        int assetIndex = mAssetList.indexOf(mAsset);

                        // The next asset must exist in the ordered list and pass canPlayNextMovie;
                        // otherwise the screen closes.
                        if(assetIndex >= 0 && assetIndex + 1 < mAssetList.size() && canPlayNextMovie(mAssetList.get(assetIndex + 1).getId())){
                            showNextMovieDialog();
                        }else{
                            finish();
                        }
                    }
                    break;
                // Buffering shows the spinner and hides the play/pause button; the stop-buffer
                // event reverses both.
                case VO_OSMP_CB_VIDEO_START_BUFFER:
                    if(mProgressBar != null){
                        mProgressBar.setVisibility(View.VISIBLE);
                        mPlaybackControls.showPlayPauseButton(false);
                    }
                    break;
                case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                    if(mProgressBar != null){
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mPlaybackControls.showPlayPauseButton(true);
                    }
                    break;
                // Stream errors go through handleError and also clear the spinner.
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                    handleError();
                    if(mProgressBar != null){
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mPlaybackControls.showPlayPauseButton(true);
                    }
                    break;
                // Audio-only channels are marked PLAYING when audio starts rendering.
                case VO_OSMP_CB_AUDIO_RENDER_START:
                    if (mIsIpTv && mChannel.getAudioOnly()) {
                        setMediaState(MediaState.PLAYING);
                    }
                    break;
                default:
                    break;
            }

            return ret;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int nParam1, int nParam2, Object pValue) {
            Log.d("VOPlayer", "onVOSyncEvent: " + nID.name());

            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    };

    /**
     * Each change maps to a media-session state and may send a viewing report.
     */
    private void setMediaState(MediaState newState){
        mState = newState;
        updateMediaSessionState();
    }

    /**
     * IDLE, ERROR and PAUSED send the stopped report; PLAYING restarts the position timer and
     * sends a playing report; PREPARING and READY send nothing.
     */
    private void updateMediaSessionState(){
        int state = PlaybackStateCompat.STATE_NONE;
        switch (mState){
            case IDLE:
                state = PlaybackStateCompat.STATE_STOPPED;
                sendStopUpdate();
                break;
            case ERROR:
                state = PlaybackStateCompat.STATE_ERROR;
                sendStopUpdate();
                break;
            case PAUSED:
                state = PlaybackStateCompat.STATE_PAUSED;
                sendStopUpdate();
                break;
            case PLAYING:
                state = PlaybackStateCompat.STATE_PLAYING;
                mHandler.post(mUpdatePositionRunnable);
                sendPlayingUpdate();
                break;
            case PREPARING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case READY:
                break;
        }

        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        playbackStateBuilder.setState(state, getCurrentPosition(), 1.0f);
        // TODO: Does this need to be actual available actions
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE);
    }

    /**
     * Channels report by channel id and other content by asset id; both reuse the session UUID
     * until a stopped report clears it.
     */
    private void sendPlayingUpdate() {
        // Periodic reports from the alarms thus share one session; a new UUID appears only after a
        // stop or a failure reset.
        if(mViewingSessionUUID == null){
            mViewingSessionUUID = UUID.randomUUID();
        }
        if (!mIsIpTv && mAsset != null) {
            ODServiceManager.instance().sendViewingUpdate(this, "playing", mAssetType, mAsset.getId(), mViewingSessionUUID.toString(), true);
        }

        if (mIsIpTv && mChannel != null) {
            ODServiceManager.instance().sendTvViewingUpdate(this, "viewing", mChannel.getId(), mViewingSessionUUID.toString(), "", "", "", true);
        }
    }

    /**
     * Without a session nothing was reported as playing, so there is nothing to stop.
     */
    private void sendStopUpdate() {
        if(mViewingSessionUUID == null) {
            Log.d(TAG, "sendStopUpdate: Called with no valid UUID");
            return;
        }
        if (!mIsIpTv) {
            ODServiceManager.instance().sendViewingUpdate(this, "stopped", mAssetType, mAsset.getId(), mViewingSessionUUID.toString(), false);
        }else{
            ODServiceManager.instance().sendTvViewingUpdate(this, "stopped", mChannel.getId(), mViewingSessionUUID.toString(), "", "", "", false);
        }
        // Cleared so the next playing report starts a new session.
        mViewingSessionUUID = null;
    }

    /**
     * Periodic report alarms resend the playing report only while the player is in its playing
     * state.
     */
    @Subscribe
    public void handleViewingUpdateAlarm(ViewingAlarmEvent event){
        Log.d(TAG, "handleViewingUpdateAlarm: ");
        if(m_sdkPlayer != null && m_sdkPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            sendPlayingUpdate();
        }
    }

    @Subscribe
    public void handleTvViewingUpdateAlarm(TvViewingAlarmEvent event){
        Log.d(TAG, "handleTvViewingUpdateAlarm: ");
        if(m_sdkPlayer != null && m_sdkPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            sendPlayingUpdate();
        }
    }

    /**
     * When the server answers that viewing stopped for the current session, a new session is
     * started and reported; failures for older UUIDs are ignored.
     */
    @Subscribe
    public void handleSendViewingUpdateFailure(SendViewingUpdateFailure event){
        Log.d(TAG, "handleSendViewingUpdateFailure: " + event.getErrorCode() + " " + event.getMessage());
        if(event.getErrorCode() == SendViewingUpdateFailure.VIEWING_STOPPED_CODE && event.getMessage().equals(SendViewingUpdateFailure.VIEWING_STOPPED_MSG)){
            if(mViewingSessionUUID != null && event.getUuid().equals(mViewingSessionUUID.toString())){ // Ignore any previous viewing sessions' failure
                // Drop the old viewing session and start a new one
                mViewingSessionUUID = null;
                sendPlayingUpdate();
            }
        }
    }

    /**
     * Runs on the main thread, where the other methods read and change the same play-list fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("DefaultLocale")
    public void handleAssetUpdate(AssetDetailsRetrieved event){
        Log.d(TAG, "handleAssetUpdate: ");
        // Only playlists use these replies, until doPlayAll has picked an asset (later ones, after
        // the timeout, are dropped); playback starts once every requested id has a reply.
        if(mAssetType.equals("play_list") && mAsset == null) {
            Asset asset = event.getAsset();
            mAssetList.add(asset);
            Log.d(TAG, "handleAssetUpdate: " + String.format("S%d-E%d %d", asset.getSeries().getSeasonNumber(), asset.getSeries().getEpisodeNumber(), mAssetList.size()));
            // Counts replies, not ids, so for three requested ids the third reply starts playback.
            if(mAssetList.size() == mAssetIdList.size()) {
                doPlayAll();
            }
        }
    }

    /**
     * Opens the series screen for the recommended episode kept in mSelectedAsset, only for replies
     * in this screen's category group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSeriesUpdate(AssetSeriesRetrieved event){
        if(event.getCategoryGroup().equals(mCategoryGroup)){
            Log.d(TAG, "Recommendations handleSeriesUpdate: " + event);
            SeriesDetailsActivity.passthru(this, event.getSeries(), mSelectedAsset, mCategoryGroup, true);
        }
    }

    /**
     * Cancels the timeout, then while IDLE orders the collected assets by season and episode,
     * picks the first, and resolves and opens its URL. Outside IDLE it resolves the current URL
     * again.
     */
    private void doPlayAll(){
        Log.d(TAG, "doPlayAll: ");

        mHandler.removeCallbacks(mTimeoutAssetRequestRunnable);

        if(mState == MediaState.IDLE) {
            // Groups by season first: replies S2E1, S1E3, S1E1 give {1: [E3, E1], 2: [E1]}.
            for (Asset asset : mAssetList) {
                int seasonNumber = asset.getSeries().getSeasonNumber();
                List<Asset> list = mSeasonToAssetsMap.get(seasonNumber);
                if(list == null){
                    list = new ArrayList<>();
                    mSeasonToAssetsMap.put(seasonNumber, list);
                }
                list.add(asset);
            }

            mAssetList.clear();

            // Sort each season
            for (Map.Entry<Integer, List<Asset>> entry : mSeasonToAssetsMap.entrySet()) {
                // Episodes ascend within each season, so season 1 becomes [E1, E3].
                Collections.sort(entry.getValue(), new Comparator<Asset>() {
                    @Override
                    public int compare(Asset a1, Asset a2) {
                        return a1.getSeries().getEpisodeNumber() - a2.getSeries().getEpisodeNumber();
                    }
                });
            }

            // The TreeMap orders seasons by number, giving the final order S1E1, S1E3, S2E1.
            Map<Integer, List<Asset>> sorted = new TreeMap<>(mSeasonToAssetsMap);

            for (Integer key : sorted.keySet()) {
                List<Asset> assetList = sorted.get(key);
                if(assetList != null){
                    mAssetList.addAll(assetList);
                    for (Asset asset : assetList) {
                        Log.d(TAG, "doPlayAll: assetList: " + asset.getSeries().getSeasonNumber() + " " + asset.getSeries().getEpisodeNumber());
                    }
                }
            }

            Log.d(TAG, "doPlayAll: mAssetList: " + mAssetList.size());

            // With no replies at all, mAsset stays null and the URL is left as it was.
            if(mAssetList.size() > 0) {
                mAsset = mAssetList.get(0);
                mContentUrl = mAsset.getMovie();
            }
        }
        ODServiceManager.instance().getAvailablePlaybackUrlAsync(this, mContentUrl, new ODServiceManager.PlaybackUrlResult() {
            @Override
            public void onStreamerFound(String url) {
                openPlayback(url);
            }

            @Override
            public void streamUnavailable() {
                onPlayError();
            }
        });
    }

    /**
     * Free play lists always allow the next episode; priced ones ask the transaction manager
     * whether this asset may play.
     */
    private boolean canPlayNextMovie(int assetId) {
        return mPrice > 0 ? ODServiceManager.instance() != null ? ODServiceManager.instance().getTransactionManager().canPlay(PlaybackActivity.this, assetId) : false : true;
    }

    /**
     * Shows the next-episode prompt with its series name, title and the cover best fitting the
     * details cover width.
     */
    private void showNextMovieDialog() {
        int index = mAssetList.indexOf(mAsset);
        if (index >= 0) {
            if (index + 1 < mAssetList.size()) {
                Asset nextAsset = mAssetList.get(index + 1); // mAssetList should only have the list of playlist assets
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Any earlier dialog with the same tag is removed in the transaction that shows the new one.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT");
                if (prev != null) { ft.remove(prev); }
                ft.addToBackStack(null);

                PlaybackNextMovieFragment.launchDialog(
                        nextAsset.getSeries().getName(),
                        nextAsset.getTitle(),
                        AssetImage.findBestImageForWidth(getResources().getDimensionPixelSize(R.dimen.details_coverArt_width), nextAsset.getCoverImages())
                ).show(ft, "DIALOG_FRAGMENT");
            }
        }
    }

    /**
     * Advances to the next asset in the ordered list and opens it; does nothing on the last one or
     * if the current asset is not in the list.
     */
    void playNextMovie() {
        int index = mAssetList.indexOf(mAsset);
        if (index >= 0) {
            if (index + 1 < mAssetList.size()) {
                mAsset = mAssetList.get(index + 1); // mAssetList should only have the list of playlist assets
                mContentUrl = mAsset.getMovie();
                Log.d(TAG, "playNextMovie: mAsset: " + mAsset.getTitle() + " " + index);
                Log.d(TAG, "playNextMovie: size: " + mAssetList.size() + " " + mContentUrl);
                ODServiceManager.instance().getAvailablePlaybackUrlAsync(this, mContentUrl, new ODServiceManager.PlaybackUrlResult() {
                    @Override
                    public void onStreamerFound(String url) {
                        mPlaybackControls.getRecommendations(String.valueOf(mAsset.getId()), mCategoryGroup);
                        openPlayback(url);
                    }

                    @Override
                    public void streamUnavailable() {
                        onPlayError();
                    }
                });
            }
        }
    }

    /**
     * Declining the next episode closes the screen.
     */
    void cancelNextMovie() {
        finish();
    }

    /**
     * Saves or removes the resume record for the current asset when history is on and a player
     * exists.
     */
    void updatePlayedRecord() {
        if(mStoreHistory && m_sdkPlayer != null && mAsset != null) {
            long currentTimeMillis = System.currentTimeMillis();
            long currentPosition = getCurrentPosition();

            long duration = m_sdkPlayer.getDuration();
            int percentagePlayed = 0;

            if (m_sdkPlayer.getDuration() > 0) {
                // Integer percent, truncated: position 4500 of duration 10000 gives 45.
                percentagePlayed = (int) (((double) currentPosition / duration) * 100);
            }

            Log.d(TAG, "updatePlayedRecord: percentagePlayed = " + percentagePlayed);
            // Between 1 and 97 percent keeps a record keyed by asset id; 0, or 98 and above,
            // deletes it, so finished or unstarted titles leave no resume point.
            if (percentagePlayed < 98 && percentagePlayed > 0) {
                AssetPlayRecord assetPlayRecord = new AssetPlayRecord(
                        mAsset.getId(), duration, currentPosition, mAsset.getClassification(), currentTimeMillis, mCategoryGroup);
                mDbHelper.getDao().createOrUpdate(assetPlayRecord);
            } else {
                Log.d(TAG, "updatePlayedRecord: Deleting " + mAsset.getTitle());
                Log.d(TAG, "updatePlayedRecord: Deleted:" + mDbHelper.getDao().deleteById(mAsset.getId()) + " records");
            }
        }
    }

    /**
     * Recommendations are ignored while the controls say they are not clickable; series episodes
     * fetch series details first, other assets open their details screen.
     */
    @Override
    public void onAssetSelected(Asset asset, View view) {
        Log.d(TAG, "Recommendations onAssetSelected: " + asset);

        if(!mPlaybackControls.isRecommendationsClickable()) {
            return;
        }

        if(asset.getSeries() != null){
            mSelectedAsset = asset;
            Log.d(TAG, "Recommendations onAssetSelected, asset is series");
            ODServiceManager.instance().requestSeriesDetails(this, asset.getSeries().getSeriesId(), mCategoryGroup);
        }else{
            DetailsActivity.launch(this, asset, mCategoryGroup, true);
        }
    }

    /**
     * Category and series selections have no effect on this screen.
     */
    @Override
    public void onCategorySelected(Category category, View view){
    }

    @Override
    public void onSeriesSelected(Series series, View view, float price, InAppItem inAppItem, String purchaseDuration) {
    }
}
