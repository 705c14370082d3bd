/*
 * Shows a series' details screen. It reads the series, price, in-app item, purchase duration and
 * category group from intent extras, hosts a SeriesEpisodesFragment that lists the episodes by
 * season, and loads cover and background art with Glide. Each resume first checks the service
 * manager and restarts the app if it is not initialised. It then registers on the EventBus until
 * pause, rebinds views, fills the fragment, and looks up play records on a background task to
 * decide the resume button. When the resume episode lacks movie data, its details are requested
 * and the AssetDetailsRetrieved handler refreshes the button; play-all and resume send the
 * fragment's episode ids to PlaybackActivity.
 */
package com.telvovia.ondemand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.AssetImage;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Series;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.ondemand.ui.DebouncedOnClickListener;
import com.telvovia.util.CacheUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the selection listener for the hosted fragment's rows; only onAssetSelected does
 * anything.
 */
public class SeriesDetailsActivity extends AppCompatActivity implements BrowseCategoryFragment.OnAssetSelectedListener {

    private TextView mDescription;
    private final EventBus mBus = EventBus.getDefault();
    private DatabaseHelper mDbHelper;
    /**
     * Set when launched through passthru and cleared by passthruToAssetDetails, so the forward to
     * DetailsActivity happens once.
     */
    private boolean mPassthru;
    private Series mSelectedSeries;
    private Asset mSelectedAsset;
    private String mCategoryGroup;
    /**
     * Series-level price from the intent, 0 when absent; a value above 0 makes play-all and resume
     * depend on TransactionManager.canPlay for each episode.
     */
    private float mPrice;
    private InAppItem mInAppItem;
    private String mPurchaseDuration;
    /**
     * The most recent usable play record and its episode for this series: setupRecentViewed fills
     * them on a background thread, and bindUi and setupResumeButton read them on the main thread.
     */
    private AssetPlayRecord mAssetPlayRecord;
    private Asset mAssetResume;
    private TextView mEpisodeText;
    /**
     * Handed to DetailsActivity on a passthru launch and reset afterwards.
     */
    private boolean mAutoPlay;

    /**
     * Opens the screen with a shared-element transition that maps the given view to the name
     * coverArtTransition1. No ASSET or PASS_THRU extras are set, so the episode list is simply
     * shown.
     */
    public static void startActivityWithTransition(Activity callingActivity, Series series,
                                          View transitionCoverArt, String categoryGroup,
                                          float price, InAppItem inAppItem, String purchaseDuration) {
        Intent intent = new Intent(callingActivity, SeriesDetailsActivity.class);
        intent.putExtra("SERIES", series);
        intent.putExtra("PRICE", price);
        intent.putExtra("IN_APP_ITEM", inAppItem);
        intent.putExtra("PURCHASE_DURATION", purchaseDuration);
        intent.putExtra("CATEGORY_GROUP", categoryGroup);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                callingActivity, transitionCoverArt, "coverArtTransition1");
        callingActivity.startActivity(intent, options.toBundle());
    }

    /**
     * Opens the screen so that onResume immediately forwards to DetailsActivity for the given
     * episode, leaving this series screen underneath it. Pricing extras come from the episode
     * rather than the series. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
     * instance of this screen in the task.
     */
    public static void passthru(Activity callingActivity, Series series, Asset asset, String categoryGroup, boolean autoPlay) {
        Intent intent = new Intent(callingActivity, SeriesDetailsActivity.class);
        intent.putExtra("SERIES", series);
        intent.putExtra("ASSET", asset);
        intent.putExtra("PRICE", asset.getPrice());
        intent.putExtra("IN_APP_ITEM", asset.getInAppItem());
        intent.putExtra("PURCHASE_DURATION", asset.getPurchaseDuration());
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        intent.putExtra("PASS_THRU", true);
        intent.putExtra("AUTO_PLAY", autoPlay);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SeriesDetailsActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first; the action
        // bar then overlays the content instead of pushing it down.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_series_details);

        // OrmLite's helper is reference counted; this is balanced by releaseHelper in onDestroy.
        mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        mCategoryGroup = getIntent().getStringExtra("CATEGORY_GROUP");
        mPrice = getIntent().getFloatExtra("PRICE", 0);
        mInAppItem = (InAppItem) getIntent().getSerializableExtra("IN_APP_ITEM");
        mPurchaseDuration = getIntent().getStringExtra("PURCHASE_DURATION");
        mSelectedSeries = (Series) getIntent().getSerializableExtra("SERIES");
        // Every later step reads the series, so a missing extra fails here at once.
        if (mSelectedSeries == null) {
            throw new IllegalArgumentException("No Series In Intent");
        }
        mPassthru = getIntent().getBooleanExtra("PASS_THRU", false);
        // ASSET and AUTO_PLAY are read only for passthru launches; otherwise mSelectedAsset stays
        // null.
        if (mPassthru) {
            mAutoPlay = getIntent().getBooleanExtra("AUTO_PLAY", false);
            mSelectedAsset = (Asset) getIntent().getSerializableExtra("ASSET");
        }

        Button playAllButton = (Button)findViewById(R.id.playAllButton);
        Button resumeButton = (Button)findViewById(R.id.resumeButton);
        playAllButton.setOnClickListener(debouncedOnClickListener);
        resumeButton.setOnClickListener(debouncedOnClickListener);

        // On recreation the fragment manager restores the fragment under its tag, so it is reused;
        // replace then leaves just this one in the container.
        SeriesEpisodesFragment fragment = (SeriesEpisodesFragment)getSupportFragmentManager().findFragmentByTag("SERIES_FRAG_TAG");
        if (fragment == null) {
            fragment = SeriesEpisodesFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.series_container, fragment, "SERIES_FRAG_TAG").commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes with the reverse shared-element transition instead of
                // starting a parent activity.
                ActivityCompat.finishAfterTransition(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint({"DefaultLocale", "StaticFieldLeak"})
    @Override
    protected void onResume() {
        super.onResume();

        // This runs before the initialisation check, so the DetailsActivity launch happens even
        // when the app is about to be restarted.
        if (mPassthru) {
            passthruToAssetDetails();
        }

        // When the service singleton is not initialised, an alarm relaunches StartupActivity about
        // one second later. finishAffinity closes this activity and those below it with the same
        // affinity, so the app starts over.
        if (!ODServiceManager.instance().isInitalised()) {
            Log.d("SeriesDetailsActivity", "onResume: ODServiceManager state unknown: RESTARTING APP!!!");
            Context context = this.getApplicationContext();
            Intent i = new Intent(this, StartupActivity.class);
            AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getActivity(context, 1001, i, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, pending);
            this.finishAffinity();
            return;
        }

        // Registered only between onResume and onPause, so handleAssetUpdate runs only while the
        // screen is in the foreground.
        mBus.register(this);

        TransactionManager tm = ODServiceManager.instance().getTransactionManager();
        if (tm != null) {
            tm.updatePayments();
        }

        // bindUi must come before the next line, because it assigns mDescription and mEpisodeText.
        bindUi();

        mDescription.setText(mSelectedSeries.getDescription());

        // The fragment's map has one entry per season. For example, 10 episodes over 2 seasons
        // read "10 Episodes and 2 Seasons" and 1 over 1 reads "1 Episode and 1 Season"; a count of
        // 0 also takes the singular word.
        SeriesEpisodesFragment fragment = (SeriesEpisodesFragment)getSupportFragmentManager().findFragmentByTag("SERIES_FRAG_TAG");
        if (fragment != null) {
            Map<Integer, List<Asset>> assets = fragment.setSeriesInfo(mSelectedSeries);
            int episodes = mSelectedSeries.getEpisodes().size();
            int seasons = assets.size();
            String epPlural = episodes > 1 ? "Episodes" : "Episode";
            String sePlural = seasons > 1 ? "Seasons" : "Season";
            mEpisodeText.setText(String.format("%d %s and %d %s", episodes, epPlural, seasons, sePlural));
        }

        // The play-record query runs off the main thread; onPostExecute then updates the resume
        // button on the main thread once the fields are set.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                setupRecentViewed();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setupResumeButton();
            }
        }.execute();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mBus.unregister(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the getHelper call in onCreate.
        OpenHelperManager.releaseHelper();
    }

    /**
     * mPassthru is cleared first so that coming back to this screen shows the series instead of
     * launching DetailsActivity again; mAutoPlay is reset once it has been handed on.
     */
    private void passthruToAssetDetails() {
        mPassthru = false;
        DetailsActivity.launch(SeriesDetailsActivity.this, mSelectedAsset, mCategoryGroup, mAutoPlay);
        if (mAutoPlay) {
            mAutoPlay = false;
        }
    }

    @SuppressLint("CheckResult")
    private void bindUi() {
        // The screen width in pixels selects the background image size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        mEpisodeText = findViewById(R.id.episode);

        TextView titleText = (TextView) findViewById(R.id.assetTitle);
        titleText.setText(mSelectedSeries.getName());

        mDescription = (TextView) findViewById(R.id.assetDescription);

        Button resumeButton = (Button) findViewById(R.id.resumeButton);
        // This uses the record from the previous lookup. It is null on the first resume, so the
        // button starts hidden, and a last position under 30000 also keeps it hidden;
        // setupResumeButton decides again after the fresh lookup.
        if (mAssetPlayRecord == null || mAssetPlayRecord.getLastPosition() < 30000) {
            resumeButton.setVisibility(View.INVISIBLE);
        }

        Button playAllButton = (Button) findViewById(R.id.playAllButton);
        if (playAllButton != null) {
            // A free series (price 0) always shows play-all, while a priced series shows it only
            // when every episode passes canPlay. For example, price 2.99 with one of three
            // episodes failing canPlay hides it.
            if (mPrice > 0 && !isPlayAllEnabled()) {
                playAllButton.setVisibility(View.INVISIBLE);
            } else {
                playAllButton.setVisibility(View.VISIBLE);
            }
        }

        final ImageView coverArtView = (ImageView) findViewById(R.id.coverArt);
        // Picks a cover image through findBestImageForWidth against the layout's cover width
        // dimension.
        final AssetImage coverImage = AssetImage.findBestImageForWidth(getResources().getDimensionPixelSize(R.dimen.series_details_coverArt_width), mSelectedSeries.getCoverImages());
        String coverUrl = coverImage.getUri();
        Glide.with(this).load(CacheUtils.cacheUrl(coverUrl)).into(coverArtView);

        // The background is optional; without images the view keeps what the layout gives it.
        if (mSelectedSeries.getBackgroundImages() != null && mSelectedSeries.getBackgroundImages().size() > 0) {
            final AssetImage backgroundImage = AssetImage.findBestImageForWidth(displayMetrics.widthPixels, mSelectedSeries.getBackgroundImages());
            String backgroundUrl = backgroundImage.getUri();
            Glide.with(this).asBitmap().load(CacheUtils.cacheUrl(backgroundUrl))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Blanks the view and fades it out; when the fade-out ends, the bitmap
                            // is set and faded in, giving a cross-fade.
                            final ImageView backgroundImage = (ImageView) findViewById(R.id.details_background);
                            backgroundImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            final Animation fadeInAnimation = AnimationUtils.loadAnimation(SeriesDetailsActivity.this, android.R.anim.fade_in);
                            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(SeriesDetailsActivity.this, android.R.anim.fade_out);
                            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    backgroundImage.startAnimation(fadeInAnimation);
                                    backgroundImage.setImageBitmap(resource);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            backgroundImage.startAnimation(fadeOutAnimation);
                            // setStatusBarColor needs API 21. The dark vibrant swatch colours the
                            // status bar, falling back to 0 (transparent) when the palette has
                            // none.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Palette palette = Palette.from(resource).generate();
                                SeriesDetailsActivity.this.getWindow().setStatusBarColor(palette.getDarkVibrantColor(0));
                            }
                            // Returning false lets Glide also hand the bitmap to the target view.
                            return false;
                        }
                    })
                    .into((ImageView) findViewById(R.id.details_background));
        }
    }

    /**
     * Returns true for a series with no episodes; otherwise it stops at the first episode that
     * canPlay rejects.
     */
    private boolean isPlayAllEnabled() {
        if (mSelectedSeries.getEpisodes().size() > 0) {
            for (Asset asset : mSelectedSeries.getEpisodes()) {
                if (!ODServiceManager.instance().getTransactionManager().canPlay(this, asset.getId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on a background thread. It walks all play records newest first (updatedTime descending)
     * and stops at the first record that matches an episode of this series. For a priced series,
     * an unplayable match is deleted and skipped, so the search goes on; for example, with records
     * for episodes 7 then 3, if 7 fails canPlay its record is removed and 3 becomes the resume
     * episode. A database error leaves both fields null.
     */
    private void setupRecentViewed() {
        // Reset first, so a series with no matching record ends with no resume target.
        mAssetPlayRecord = null;
        mAssetResume = null;

        try {
            Dao<AssetPlayRecord, Integer> recordDao = mDbHelper.getDao();
            QueryBuilder<AssetPlayRecord, Integer> queryBuilder = recordDao.queryBuilder();
            boolean assetFound = false;

            List<AssetPlayRecord> records = queryBuilder.orderBy("updatedTime", false).query();
            if (records != null && records.size() > 0) {
                for (AssetPlayRecord record : records) {
                    for (Asset asset : mSelectedSeries.getEpisodes()) {
                        if (asset.getId() == record.getAssetId()) {
                            if (mPrice > 0) {
                                if (ODServiceManager.instance().getTransactionManager().canPlay(this, asset.getId())) {
                                    mAssetResume = asset;
                                    mAssetPlayRecord = record;
                                } else {
                                    Log.d("SeriesDetailsActivity", "updatePlayedRecord: Deleting " + asset.getTitle());
                                    // Deletes using the episode id as the DAO key.
                                    int deleteCount = recordDao.deleteById(asset.getId());
                                    Log.d("SeriesDetailsActivity", "updatePlayedRecord: Deleted:" + deleteCount + " records");
                                    continue;
                                }
                            } else {
                                mAssetResume = asset;
                                mAssetPlayRecord = record;
                            }
                            // Reached only for accepted matches, because the unplayable branch
                            // continues past it.
                            assetFound = true;
                        }
                    }
                    if (assetFound) {
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The button stays hidden unless a resume episode and record exist with a last position of at
     * least 30000. If the episode has no movie data yet, its details are requested, and the button
     * is left as is until handleAssetUpdate calls back here with the full asset. Otherwise it
     * shows, for example, "Resume S2 E5" from the episode's season and episode numbers.
     */
    private void setupResumeButton() {
        Button resumeButton = (Button) findViewById(R.id.resumeButton);
        if (mAssetResume == null || mAssetPlayRecord == null || mAssetPlayRecord.getLastPosition() < 30000) {
            resumeButton.setVisibility(View.INVISIBLE);
        } else {
            if (mAssetResume.getMovie() == null) {
                ODServiceManager.instance().requestAssetDetails(this, mAssetResume.getId(), mCategoryGroup);
            } else {
                resumeButton.setText(String.format("Resume S%d E%d", mAssetResume.getSeries().getSeasonNumber(), mAssetResume.getSeries().getEpisodeNumber()));
                resumeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both buttons share this listener and are told apart by view id; it is built at field
     * initialisation so onCreate can attach it.
     */
    private final DebouncedOnClickListener debouncedOnClickListener = new DebouncedOnClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.playAllButton) {
                onPlayAllPressed();
            } else if (v.getId() == R.id.resumeButton) {
                onResumePress();
            }
        }
    };

    /**
     * Plays every episode in the order the fragment gives, season by season.
     */
    private void onPlayAllPressed() {
        SeriesEpisodesFragment fragment = (SeriesEpisodesFragment)getSupportFragmentManager().findFragmentByTag("SERIES_FRAG_TAG");
        if (fragment != null) {
            int[] ids = fragment.getAllAssetIds();
            PlaybackActivity.launchPlayList(this, ids, mCategoryGroup, mPrice);
        }
    }

    /**
     * Uses the same playlist as play-all but starts at the resume episode and its saved position;
     * setupResumeButton makes the button visible only when both resume fields are set.
     */
    private void onResumePress() {
        SeriesEpisodesFragment fragment = (SeriesEpisodesFragment)getSupportFragmentManager().findFragmentByTag("SERIES_FRAG_TAG");
        if (fragment != null) {
            int[] ids = fragment.getAllAssetIds();
            PlaybackActivity.launchPlayList(this, ids, mCategoryGroup, mPrice, mAssetResume.getId(), mAssetPlayRecord.getLastPosition());
        }
    }

    /**
     * Any retrieved asset for the same category group becomes the resume episode, and the button
     * is checked again; the MAIN thread mode lets this touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssetUpdate(AssetDetailsRetrieved details) {
        if (details.getCategoryGroup().equals(mCategoryGroup)) {
            mAssetResume = details.getAsset();
            setupResumeButton();
        }
    }

    @Override
    public void onCategorySelected(Category item, View selectedView) {
        // NOP
    }

    @Override
    public void onAssetSelected(Asset item, View selectedView) {
        // Episodes inherit the series pricing: when an episode's price differs from the series
        // price, its price, in-app item and purchase duration are overwritten before
        // DetailsActivity opens.
        if (item.getPrice() != mPrice) {
            item.setPrice(mPrice);
            item.setInAppItem(mInAppItem);
            item.setPurchaseDuration(mPurchaseDuration);
        }
        DetailsActivity.launchWithTransition(this, item, selectedView, mCategoryGroup);
    }

    @Override
    public void onSeriesSelected(Series item, View selectedView, float price, InAppItem inAppItem, String purchaseDuration) {
        // NOP
    }
}
