/*
 * Shows the overlay over the player and reports the user's actions back to it. The player activity
 * pushes state in through setDuration, setPosition, setIsPlaying, setIpTvInfo and the other
 * setters, and play/pause taps and seeks go back out through Callbacks. showControls puts the
 * overlay in view and cancels any pending hide, then schedules mHideRunnable on mHandler, but only
 * for video that is playing. getRecommendations asks ODServiceManager for recommendations, and the
 * answer arrives on the EventBus, where a new adapter of category rows replaces the list. The
 * fragment registers on the bus in onResume or when it makes a request, and unregisters in
 * onPause.
 */
package com.telvovia.ondemand;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.Recommendations;
import com.telvovia.api.event.server.RecommendationsForAssetFailure;
import com.telvovia.api.event.server.RecommendationsForAssetResult;
import com.telvovia.ondemand.adapter.CategoryRecyclerViewAdapter;
import com.telvovia.ondemand.parentalcontrols.ParentalControlsUtils;
import com.telvovia.ondemand.ui.CategoryRow;
import com.telvovia.ondemand.util.TextUtils;
import com.telvovia.util.RatingsUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The player's controls over the video: title, play/pause, position bar and the recommendations
 * for the asset playing. A tap on the video shows or hides them; while playing they hide by
 * themselves after a few seconds.
 * <p/>
 * The host activity must implement {@link Callbacks}; recommendation taps go to it as a
 * {@link BrowseCategoryFragment.OnAssetSelectedListener}.
 */
public class PlaybackControlsFragment extends Fragment {

    private static final String TAG = "PlaybackControls";
    /**
     * Milliseconds from the last showControls to the timed hide, so a playing video loses its
     * controls five seconds after they were last shown.
     */
    private static final long HIDE_DELAY_MILLIS = 5000;

    private final EventBus mBus = EventBus.getDefault();
    /**
     * Posting and cancelling mHideRunnable must go through this one handler, or removeCallbacks
     * would not find the pending hide.
     */
    private final Handler mHandler = new Handler();

    private Callbacks mCallbacks;
    /**
     * Stays null when the host does not implement OnAssetSelectedListener, and is handed as it is
     * to every recommendation adapter and row.
     */
    private BrowseCategoryFragment.OnAssetSelectedListener mAssetListener;

    private View mControls;
    private TextView mTitle;
    private ImageButton mPlayPause;
    private SeekBar mSeekBar;
    private TextView mPositionText;
    private TextView mDurationText;
    private RecyclerView mRecommendations;

    /**
     * Mirrors the state the button last set or was given; the next tap asks for the opposite, and
     * auto-hide runs only while it is true.
     */
    private boolean mIsPlaying = false;
    /**
     * True from the start to the end of a user drag on the seek bar; while it holds, setPosition
     * is ignored.
     */
    private boolean mIsTracking = false;
    /**
     * Set only by setIpTvInfo; when true, showControls never schedules a hide.
     */
    private boolean mAudioOnly = false;

    /**
     * Reads mControls, so it may run only after onCreateView; onPause removes any pending run.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mControls.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without Callbacks fails here at attach time, not at the first tap.
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlaybackControlsFragment.Callbacks");
        }
        if (context instanceof BrowseCategoryFragment.OnAssetSelectedListener) {
            mAssetListener = (BrowseCategoryFragment.OnAssetSelectedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are dropped so the fragment keeps no hold on the activity after
        // detaching.
        mCallbacks = null;
        mAssetListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_playback_controls, container, false);

        mControls = root.findViewById(R.id.playback_controls);
        mTitle = root.findViewById(R.id.playback_title);
        mPlayPause = root.findViewById(R.id.playback_play_pause);
        mSeekBar = root.findViewById(R.id.playback_seek_bar);
        mPositionText = root.findViewById(R.id.playback_position);
        mDurationText = root.findViewById(R.id.playback_duration);
        mRecommendations = root.findViewById(R.id.playback_recommendations);

        // An empty adapter is set at once, so the list has an adapter before any result; each
        // result replaces it. mAssetListener is already set because onAttach runs before
        // onCreateView.
        mRecommendations.setLayoutManager(new LinearLayoutManager(root.getContext()));
        mRecommendations.setAdapter(new CategoryRecyclerViewAdapter(mAssetListener));

        // A tap on the video toggles the controls.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControls.getVisibility() == View.VISIBLE) {
                    // A manual hide also cancels the timed one.
                    mHandler.removeCallbacks(mHideRunnable);
                    mControls.setVisibility(View.INVISIBLE);
                } else {
                    showControls();
                }
            }
        });

        // The button asks for the state it shows next: play when paused, pause when playing.
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: while playing, a tap sends playPausePressed(false) and switches the
                // icon to play at once. setIsPlaying then re-shows the controls without scheduling
                // a hide, because the player is now paused.
                boolean play = !mIsPlaying;
                mCallbacks.playPausePressed(play);
                setIsPlaying(play);
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here; setPosition writes the label itself when
                // it moves the bar.
                if (fromUser) {
                    mPositionText.setText(TextUtils.millisToHMS(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTracking = true;
                // The controls stay in view under the finger for as long as the drag lasts.
                mHandler.removeCallbacks(mHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsTracking = false;
                // The seek is sent once, on release, as the bar's progress, which is in the same
                // milliseconds as setDuration's max; showControls then restarts the hide timer.
                mCallbacks.positionChanged(seekBar.getProgress());
                showControls();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getRecommendations may already have registered the fragment, and EventBus throws if the
        // same subscriber registers twice.
        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Results that arrive while paused are not delivered; the pending hide is dropped too, so
        // it cannot run in the background.
        mBus.unregister(this);
        mHandler.removeCallbacks(mHideRunnable);
    }

    /**
     * A channel has no duration or position: the title shows its number and name, and an audio
     * channel keeps the controls in view. A channel plays from the start, so the button offers pause.
     */
    public void setIpTvInfo(boolean audioOnly, String name, String number) {
        mAudioOnly = audioOnly;
        mIsPlaying = true;
        mPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        mTitle.setText(number + " " + name);
        // GONE, not INVISIBLE, so the hidden widgets take no space; the controls are not re-shown
        // here.
        mSeekBar.setVisibility(View.GONE);
        mPositionText.setVisibility(View.GONE);
        mDurationText.setVisibility(View.GONE);
        mRecommendations.setVisibility(View.GONE);
    }

    public void setDuration(long duration) {
        // SeekBar takes an int, so the duration in milliseconds is cast; for example, 90 minutes
        // is 5,400,000, well inside the int range.
        mSeekBar.setMax((int) duration);
        mDurationText.setText(TextUtils.millisToHMS(duration));
    }

    /**
     * Ignored while the user drags the position bar.
     */
    public void setPosition(long position) {
        if (mIsTracking) return;
        // Progress uses the same millisecond units as the max set in setDuration.
        mSeekBar.setProgress((int) position);
        mPositionText.setText(TextUtils.millisToHMS(position));
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
        mPlayPause.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Each state change re-shows the controls: pausing keeps them up with no timer, and
        // playing restarts the five-second timer.
        showControls();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void showPlayPauseButton(boolean show) {
        // INVISIBLE keeps the button's space, so the rest of the layout does not shift.
        mPlayPause.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setEnabled(boolean enabled) {
        mPlayPause.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
    }

    /**
     * Asks the server for the recommendations of assetId; they arrive as
     * RecommendationsForAssetResult.
     */
    public void getRecommendations(String assetId, String group) {
        Log.d(TAG, "getRecommendations: " + assetId);
        // Registering here as well means a request made before onResume can still receive its
        // answer.
        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }
        ODServiceManager.instance().requestRecommendationsForAsset(getActivity(), group, assetId);
    }

    /**
     * Recommendations can be tapped only while the controls are in view.
     */
    public boolean isRecommendationsClickable() {
        return mControls.getVisibility() == View.VISIBLE;
    }

    /**
     * One row per recommendation list, filtered by the parental rating when controls are on;
     * lists left empty are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecommendationsForAssetResult(RecommendationsForAssetResult result) {
        // Nothing happens once the fragment is detached, because the parental checks need the
        // activity, or when the server sent no list.
        if (getActivity() == null || result.getRecommendations() == null) return;

        CategoryRecyclerViewAdapter adapter = new CategoryRecyclerViewAdapter(mAssetListener);
        List<Recommendations> recommendations = result.getRecommendations();
        // key grows only for rows that are kept, so row ids run 0..n-1 with no gaps. For example,
        // with three lists of which the second filters to empty, the first and third become rows 0
        // and 1.
        int key = 0;
        for (Recommendations recommendation : recommendations) {
            List<Asset> assets = recommendation.getAssets();
            // The rating filter is read again for each list, from the activity's parental
            // settings.
            if (ParentalControlsUtils.areControlsEnabled(getActivity())) {
                assets = RatingsUtils.filterAssetsByRating(assets, ParentalControlsUtils.getRating(getActivity()));
            }
            if (assets.isEmpty()) continue;

            // A Category is built locally only to carry the row id and the list's name to
            // CategoryRow.
            Category category = new Category();
            category.setId(key);
            category.setName(recommendation.getName());
            // Small tiles, with episodes shown under their own titles rather than their series'
            // name.
            CategoryRow row = new CategoryRow(category, mAssetListener, true, false);
            row.addAssets(new ArrayList<>(assets));
            adapter.addRow(key, row);
            key++;
        }
        // The whole adapter is swapped, so rows from an earlier asset's recommendations are
        // dropped.
        mRecommendations.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecommendationsForAssetFailure(RecommendationsForAssetFailure failure) {
        // A failure is only logged; the list keeps whatever it last showed.
        Log.e(TAG, "handleRecommendationsForAssetFailure: " + failure.getMessage());
    }

    private void showControls() {
        mControls.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mHideRunnable);
        // Example: when paused, or for an audio channel, the controls stay until tapped away; when
        // playing video, they hide after HIDE_DELAY_MILLIS.
        if (mIsPlaying && !mAudioOnly) {
            mHandler.postDelayed(mHideRunnable, HIDE_DELAY_MILLIS);
        }
    }

    /**
     * Implemented by the player activity.
     */
    public interface Callbacks {
        /**
         * newPosition is the seek bar's progress in milliseconds.
         */
        void positionChanged(long newPosition);
        /**
         * isPlaying is the state requested: true means play, false means pause.
         */
        void playPausePressed(boolean isPlaying);
    }
}
