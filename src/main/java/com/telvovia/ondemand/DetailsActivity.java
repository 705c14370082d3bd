/*
 * Shows the details screen for one asset and lets the user play, resume, watch the trailer of or
 * buy it. The static launch helpers put the asset, category group and auto-play flag into the
 * intent, and onCreate reads them back, wires the buttons and, when the billing model's charge
 * mode is "in-app", sets up a billing manager. On the first onResume the UI is bound from the
 * intent's asset, and fresh details and recommendations are requested; their answers come back as
 * EventBus events handled on the main thread, which rebind the UI, feed the recommendations
 * fragment or open a series screen. On every resume a background task loads the saved play record
 * and posts a runnable that shows or hides the resume button.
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
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.AssetImage;
import com.telvovia.api.data.BillingModel;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Person;
import com.telvovia.api.data.Recommendations;
import com.telvovia.api.data.Series;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.event.AssetSeriesRetrieved;
import com.telvovia.api.event.server.RecommendationsForAssetFailure;
import com.telvovia.api.event.server.RecommendationsForAssetResult;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.ondemand.parentalcontrols.ParentalControlsUtils;
import com.telvovia.ondemand.ui.DebouncedOnClickListener;
import com.telvovia.ondemand.util.ImageUtils;
import com.telvovia.ondemand.util.TextUtils;
import com.telvovia.util.CacheUtils;
import com.telvovia.util.RatingsUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailsActivity extends AppCompatActivity implements BrowseCategoryFragment.OnAssetSelectedListener {

    private static final String TAG = "DetailsActivity";
    /**
     * Intent extra keys written by launch and launchWithTransition and read in onCreate;
     * RECOMMENDATIONS_FRAG is the tag used both to attach the recommendations fragment and to find
     * it again when results arrive.
     */
    private static final String ASSET = "ASSET";
    private static final String CATEGORY_GROUP = "CATEGORY_GROUP";
    private static final String RECOMMENDATIONS_FRAG = "RECOMMENDATIONS_FRAG";
    private static final String AUTO_PLAY = "AUTO_PLAY";

    /**
     * These are static, so they are shared by every DetailsActivity instance. Opening another
     * details screen replaces the asset the current screen works with.
     */
    private static DatabaseHelper mDbHelper;
    private static Asset mSelectedAsset;
    private static AssetPlayRecord mAssetPlayRecord;
    /**
     * Stays null until a series recommendation is picked; while it is null, handleSeriesUpdate
     * ignores every series event.
     */
    private Asset mSeriesRecommendation;

    private MovementMethod mMovementMethod;
    /**
     * Number of asset-detail requests still awaiting an answer. onResume adds one per request and
     * handleAssetUpdate subtracts one per event, so the first answer takes it from 1 to 0 and is
     * used, while a further event takes it to -1 and is dropped.
     */
    private int mAssetReqCounter;
    /**
     * Set in onCreate so that the first onResume binds the UI and requests data. It is cleared
     * there and set again only by autoPlayMovieIfNeeded, so coming back from auto-started playback
     * repeats the refresh.
     */
    private boolean mReCreateUI;
    /**
     * Blocks a second in-app purchase start for one second; startInAppPurchase sets it and clears
     * it through a delayed post.
     */
    private boolean mRentButtonClicked = false;

    private BillingManager mBillingManager = null;
    /**
     * Picks in-app billing over the payment dialog in startPurchase; mBillingManager is created
     * only when this is set.
     */
    private boolean mIsInAppPurchase = false;
    private Button mBuyButton;
    /**
     * Read from the intent; autoPlayMovieIfNeeded consumes it once and then clears it.
     */
    private boolean mAutoPlay = false;

    /**
     * Sent with every request and compared against the group carried by incoming events, so
     * answers for other category groups are ignored.
     */
    private String mCategoryGroup;

    private final EventBus mBus = EventBus.getDefault();
    /**
     * Created in onCreate on the main thread. GetPlayRecordTask posts through it so that its view
     * changes run on the main thread rather than on the background thread.
     */
    private Handler mHandler;

    /**
     * Shows the resume button only when a play record exists, its last position is at least 30000
     * ms, and the buy button reads Play. For example, a record at 95000 ms gets a label built from
     * millisToHMS(95000), while one at 20000 ms hides the button. Because it reads the buy
     * button's label, it has to run after refreshBuyButton has set that label.
     */
    private Runnable updateResumeButtonRunnable = new Runnable() {
        @Override
        public void run() {
            Button resumeButton = findViewById(R.id.resumeButton);
            if (mAssetPlayRecord != null && mAssetPlayRecord.getLastPosition() >= 30000 && mBuyButton.getText().toString().equals(getString(R.string.play))) {
                resumeButton.setText("Resume From " + TextUtils.millisToHMS(mAssetPlayRecord.getLastPosition()));
                resumeButton.setVisibility(View.VISIBLE);
            } else {
                resumeButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCategorySelected(Category category, View view) {

    }

    @Override
    public void onAssetSelected(Asset asset, View view) {

        Log.d(TAG, "Recommendations onAssetSelected: " + asset);

        // our recommendations include both assets and series both handled via onAssetSelected, so perform check here
        if (asset.getSeries() != null) {

            // The chosen recommendation is kept apart from mSelectedAsset, the asset shown here;
            // handleSeriesUpdate passes it on to SeriesDetailsActivity.
            mSeriesRecommendation = asset;
            Log.d(TAG, "Recommendations onAssetSelected, asset is series");
            ODServiceManager.instance().requestSeriesDetails(this, asset.getSeries().getSeriesId(), mCategoryGroup);

        } else { // passthru
            launch(this, asset, mCategoryGroup, false);
        }
    }

    @Override
    public void onSeriesSelected(Series series, View view, float price, InAppItem inAppItem, String purchaseDuration) {

    }

    /**
     * Clickable span over a single person's name in the director or cast text. Clicks reach it
     * only because setPeopleInfo gives those TextViews a LinkMovementMethod.
     */
    class CastClickableSpan extends ClickableSpan {
        Person targetPerson;

        CastClickableSpan(Person person) {
            targetPerson = person;
        }

        @Override
        public void onClick(View view) {
            Log.d(TAG, "onClick: " + targetPerson.getName());
            handlePersonClick(targetPerson);
        }

    }

    /**
     * Same as launch but without the AUTO_PLAY extra, so onCreate reads false. The cover art view
     * is animated into the new screen under the shared-element name "coverArtTransition".
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing DetailsActivity in the task.
     */
    public static void launchWithTransition(Activity context, Asset asset, View coverArt, String categoryGroup) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra(ASSET, asset);
        intent.putExtra(CATEGORY_GROUP, categoryGroup);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(context, coverArt, "coverArtTransition").toBundle());
    }


    /**
     * With autoPlay true, the new screen starts playback once the fresh asset details show that
     * the asset can be played.
     */
    public static void launch(Activity context, Asset asset, String categoryGroup, boolean autoPlay) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra(ASSET, asset);
        intent.putExtra(CATEGORY_GROUP, categoryGroup);
        intent.putExtra(AUTO_PLAY,autoPlay);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        mHandler = new Handler();
        mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }


        mMovementMethod = LinkMovementMethod.getInstance();
        mCategoryGroup = getIntent().getStringExtra(CATEGORY_GROUP);

        mAutoPlay = getIntent().getBooleanExtra(AUTO_PLAY,false);
        mSelectedAsset = (Asset) getIntent().getSerializableExtra(ASSET);

        if (mSelectedAsset == null) {
            throw new IllegalArgumentException("No Asset In Intent");
        }

        mAssetReqCounter = 0;
        mReCreateUI = true;

        mBuyButton = findViewById(R.id.buyButton);
        Button trailerButton = findViewById(R.id.trailerButton);
        Button resumeButton = findViewById(R.id.resumeButton);
        mBuyButton.setOnClickListener(debouncedOnClickListener);
        trailerButton.setOnClickListener(debouncedOnClickListener);
        resumeButton.setOnClickListener(debouncedOnClickListener);

        BillingModel model = ODServiceManager.instance().getBillingModel();

        if (model != null && model.getChargeMode().equals("in-app")) {

            mIsInAppPurchase = true;

            mBillingManager = new BillingManager(this, new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                    showPendingButton();
                }
            });

        }

        RecommendationsFragment frag = (RecommendationsFragment) getSupportFragmentManager().findFragmentByTag(RECOMMENDATIONS_FRAG);
        if (frag == null) {
            frag = RecommendationsFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.recommendations_container, frag, RECOMMENDATIONS_FRAG).commit();

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (!ODServiceManager.instance().isInitalised()) {
            Log.d(TAG, "onResume: ODServiceManager state unknown: RESTARTING APP!!!");
            Intent startupIntent = new Intent(this, StartupActivity.class);
            AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, startupIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            finishAffinity();
            return;
        }

        // Registered here and unregistered in onPause, so the event handlers below run only while
        // this screen is in the foreground.
        mBus.register(this);
        TransactionManager manager = ODServiceManager.instance().getTransactionManager();

        // Payments are not refreshed while the button shows Pending.
        if (manager != null && !mBuyButton.getText().toString().equals(getString(R.string.pending))) {
            manager.updatePayments();
        }

        if (mReCreateUI) {
            mReCreateUI = false;
            bindUi();
            // The counter is raised before the request goes out, so the answer finds it at 1 and
            // is accepted by handleAssetUpdate.
            mAssetReqCounter++;
            //Update the assets again
            ODServiceManager.instance().requestAssetDetails(this, mSelectedAsset.getId(), mCategoryGroup);

            ODServiceManager.instance().requestRecommendationsForAsset(this, mCategoryGroup, String.valueOf(mSelectedAsset.getId()));
        }

        // Runs on every resume, so the resume position reflects any playback that has just ended.
        new GetPlayRecordTask().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Finishing after the transition plays the shared cover-art animation in reverse.
            ActivityCompat.finishAfterTransition(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        mBus.unregister(this);
    }

    @Override
    protected void onDestroy() {

        // mBillingManager exists only on the in-app path; releaseHelper balances the getHelper
        // call made in onCreate.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @SuppressLint({"DefaultLocale", "CheckResult"})
    private void bindUi() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        TextView titleText = (TextView) findViewById(R.id.assetTitle);
        TextView descText = (TextView) findViewById(R.id.assetDescription);
        TextView durationText = (TextView) findViewById(R.id.assetDuration);

        ImageView rating = findViewById(R.id.classificationIcon);
        rating.setImageResource(RatingsUtils.getIconForRating(mSelectedAsset.getClassification()));

        Button trailerButton = (Button) findViewById(R.id.trailerButton);
        if (mSelectedAsset.getTrailer() != null) {
            trailerButton.setVisibility(View.VISIBLE);
            trailerButton.setText(getString(R.string.watch_trailer));
        } else {
            trailerButton.setVisibility(View.GONE);
        }

        refreshBuyButton();

        titleText.setText(mSelectedAsset.getTitle());
        descText.setText(mSelectedAsset.getDescription());

        // Integer division of seconds. For example, 5400 s gives "Duration: 90 minutes", 90 s
        // gives "1 minute", and anything under 60 s gives 0 and hides the view.
        int runningTime = mSelectedAsset.getRunningTimeSeconds() / 60;
        if ( runningTime > 0) {
            String mins = (runningTime > 1) ? "minutes" : "minute";
            durationText.setText(String.format("Duration: %d %s",runningTime,mins));
            durationText.setVisibility(View.VISIBLE);
        }
        else {
            durationText.setVisibility(View.GONE);
        }

        setPeopleInfo();

        ImageView art = (ImageView) findViewById(R.id.coverArt);

        // The cover image is chosen for the cover art width dimension. The helper is then given
        // the target box and the image's own size, and the view takes the width and height that
        // targetCoverArtViewSize holds after the call: tablets fit by height, other devices by
        // width.
        AssetImage bestImage = AssetImage.findBestImageForWidth(getResources().getDimensionPixelSize(R.dimen.details_coverArt_width), mSelectedAsset.getCoverImages());
        String durl = bestImage.getUri();
        ViewGroup.LayoutParams targetCoverArtViewSize = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.details_coverArt_width),
                getResources().getDimensionPixelSize(R.dimen.details_coverArt_height));

        ViewGroup.LayoutParams cover = new ViewGroup.LayoutParams(bestImage.getWidth(), bestImage.getHeight());

        if (getResources().getBoolean(R.bool.tablet)) {
            ImageUtils.getBestImageSizeForHeight(targetCoverArtViewSize, cover);
            ViewGroup.LayoutParams p = art.getLayoutParams();
            p.width = targetCoverArtViewSize.width;
            p.height = targetCoverArtViewSize.height;
            art.setLayoutParams(p);
        } else {
            ImageUtils.getBestImageSizeForWidth(targetCoverArtViewSize, cover);
            ViewGroup.LayoutParams p = art.getLayoutParams();
            p.width = targetCoverArtViewSize.width;
            p.height = targetCoverArtViewSize.height;
            art.setLayoutParams(p);
        }


        Glide.with(this)
                .load(CacheUtils.cacheUrl(durl))
                .into(art);

        // if background images are specified, use the best one for the screen width as the background
        if (mSelectedAsset.getBackgroundImages() != null && mSelectedAsset.getBackgroundImages().size() > 0) {

            // The background image is chosen for the screen's pixel width, read into dm at the top
            // of this method.
            AssetImage bestBackgroundImage = AssetImage.findBestImageForWidth(dm.widthPixels, mSelectedAsset.getBackgroundImages());
            String backgroundUri = bestBackgroundImage.getUri();

            Glide.with(this)
                    .asBitmap()
                    .load(CacheUtils.cacheUrl(backgroundUri))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            final ImageView bkg = findViewById(R.id.details_background);
                            bkg.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                            bkg.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            final Animation fadeInAnimation = AnimationUtils.loadAnimation(
                                    DetailsActivity.this, android.R.anim.fade_in);
                            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                                    DetailsActivity.this, android.R.anim.fade_out);

                            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    bkg.startAnimation(fadeInAnimation);
                                    bkg.setImageBitmap(resource);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            bkg.startAnimation(fadeOutAnimation);

                            // setStatusBarColor exists only from API 21. If the palette finds no
                            // dark vibrant swatch, the fallback 0 is fully transparent.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Palette p = Palette.from(resource).generate();
                                getWindow().setStatusBarColor(p.getDarkVibrantColor(0));
                            }

                            return false;
                        }
                    })
                    .into((ImageView) findViewById(R.id.details_background));
        }


    }


    /**
     * The Pending label doubles as state: onMoviePressed ignores presses while it shows, onResume
     * skips updatePayments, and only refreshBuyButton replaces it.
     */
    private void showPendingButton() {
        mBuyButton.setText(getString(R.string.pending));
    }

    /**
     * Only movie assets show the button; other assets make it INVISIBLE, which keeps its layout
     * space. A priced asset that the transaction manager cannot play shows the price and period
     * through buy_now_with_duration. Otherwise the label is Play, including when the manager is
     * missing, and updateResumeButtonRunnable checks for exactly that label.
     */
    private void refreshBuyButton() {
        if (mSelectedAsset.getMovie() != null) {
            mBuyButton.setVisibility(View.VISIBLE);

            TransactionManager manager = ODServiceManager.instance().getTransactionManager();

            if (mSelectedAsset.getPrice() > 0.0 && (manager != null && !manager.canPlay(this, mSelectedAsset.getId()))) {
                String buyPrice = getString(R.string.buy_now_with_duration);
                String period = TextUtils.getPeriodString(mSelectedAsset.getPurchaseDuration());

                mBuyButton.setText(String.format(buyPrice, mSelectedAsset.getPrice(), period));
            } else {
                mBuyButton.setText(getString(R.string.play));
            }
        } else {
            mBuyButton.setVisibility(View.INVISIBLE);
        }
    }

    private void handlePersonClick(Person p) {
        AssetGridActivity.launchSearchWithPersonName(this, p, mCategoryGroup);
    }

    /**
     * Builds comma-separated name lists that end in a full stop, with a separate clickable span
     * over each name. For example, directors A and B give "A, B." with spans on "A" and "B" only.
     * A cast entry's span also covers its character in parentheses.
     */
    private void setPeopleInfo() {
        List<Person> directors = mSelectedAsset.getSortedPeopleForRole("Director");
        List<Person> cast = mSelectedAsset.getSortedPeopleForRole("Star");

        if (directors.size() > 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int start = ssb.length();
            ssb.append(directors.get(0).getName());
            int length = ssb.length();
            ssb.setSpan(new CastClickableSpan(directors.get(0)), start, length, 0);

            for (int i = 1; i < directors.size(); i++) {
                ssb.append(", ");
                start = ssb.length();
                ssb.append(directors.get(i).getName());
                length = ssb.length();
                ssb.setSpan(new CastClickableSpan(directors.get(i)), start, length, 0);
            }
            ssb.append(".");
            findViewById(R.id.director_label).setVisibility(View.VISIBLE);
            TextView dirText = (TextView) findViewById(R.id.director_text);
            dirText.setVisibility(View.VISIBLE);
            dirText.setText(ssb);
            dirText.setMovementMethod(mMovementMethod);
        }

        if (cast.size() > 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int start = ssb.length();
            ssb.append(cast.get(0).getName());

            String character = cast.get(0).getCharacter();
            if (character != null && character.length() > 0) {
                ssb.append("(").append(character).append(")");
            }

            int length = ssb.length();
            ssb.setSpan(new CastClickableSpan(cast.get(0)), start, length, 0);

            // show at most four cast members
            for (int i = 1; i < cast.size() && i < 4; i++) {
                ssb.append(", ");
                start = ssb.length();
                ssb.append(cast.get(i).getName());

                character = cast.get(i).getCharacter();
                if (character != null && character.length() > 0) {
                    ssb.append("(").append(character).append(")");
                }

                length = ssb.length();
                ssb.setSpan(new CastClickableSpan(cast.get(i)), start, length, 0);
            }
            ssb.append(".");
            findViewById(R.id.cast_label).setVisibility(View.VISIBLE);
            TextView castText = (TextView) findViewById(R.id.cast_text);
            castText.setVisibility(View.VISIBLE);
            castText.setText(ssb);
            castText.setMovementMethod(mMovementMethod);
        }
    }

    /**
     * Priced assets need the transaction manager; if it is missing, the press does nothing.
     * Playback starts with position -1, whereas the resume path passes the stored position.
     */
    private void onMoviePressed() {

        // ignore presses while a purchase is pending
        if (mBuyButton.getText().toString().equals(getString(R.string.pending)))
            return;

        if (mSelectedAsset.getPrice() > 0.0f) {  // if price greater than zero need to check the transaction model for rights
            TransactionManager manager = ODServiceManager.instance().getTransactionManager();
            if (manager == null)
                return;
            if (manager.canPlay(getApplicationContext(), mSelectedAsset.getId())) {
                PlaybackActivity.launchMovie(this, mSelectedAsset, mCategoryGroup, -1);
            } else {
                startPurchase();
            }
        } else { // free asset, play directly
            PlaybackActivity.launchMovie(this, mSelectedAsset, mCategoryGroup, -1);
        }
    }

    private void onTrailerPressed() {
        PlaybackActivity.launchTrailer(this, mSelectedAsset);
    }

    /**
     * Reachable only while the resume button is visible, which updateResumeButtonRunnable allows
     * only when mAssetPlayRecord is non-null.
     */
    private void onMovieResumePressed(){
        PlaybackActivity.launchMovie(this, mSelectedAsset, mCategoryGroup, mAssetPlayRecord.getLastPosition());
    }


    /**
     * Called from handleAssetUpdate, so the rights check uses the freshly received asset. Clearing
     * mAutoPlay limits auto-play to one start, and setting mReCreateUI makes the screen rebind and
     * request data again on return from playback.
     */
    private void autoPlayMovieIfNeeded(){

        boolean canPlay = true;

        if (mSelectedAsset.getPrice() > 0.0f) {
            TransactionManager manager = ODServiceManager.instance().getTransactionManager();
            if (manager == null || !manager.canPlay(getApplicationContext(), mSelectedAsset.getId())) {
                canPlay = false;
            }
        }

        if (canPlay && mAutoPlay){
            mAutoPlay = false;
            mReCreateUI = true;

            PlaybackActivity.launchMovie(this, mSelectedAsset, mCategoryGroup, -1);
        }
    }

    private final DebouncedOnClickListener debouncedOnClickListener = new DebouncedOnClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.buyButton) {
                onMoviePressed();
            } else if (v.getId() == R.id.trailerButton) {
                onTrailerPressed();
            } else if (v.getId() == R.id.resumeButton) {
                onMovieResumePressed();
            }
        }
    };


    /**
     * The in-app path applies only when the billing model was "in-app" in onCreate; otherwise the
     * payment dialog handles the purchase.
     */
    private void startPurchase() {

        if (mIsInAppPurchase) {
            startInAppPurchase();
        } else { // purchase via initial payment fragment
            startPaymentFragment();
        }
    }

    private void startPaymentFragment() {
        PMSPurchaseDialog.newInstance(mSelectedAsset).show(getSupportFragmentManager(), "PURCHASE");
    }

    private void startInAppPurchase() {

        if (mRentButtonClicked) { // crude debouncing!!
            return;
        }

        mRentButtonClicked = true;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRentButtonClicked = false;
            }
        }, 1000);


        // The flow is started with the asset id, the in-app item's store SKU and the type "asset".
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > -1) { // check if in-app is ready for payment

            mBillingManager.initiatePurchaseFlow(mSelectedAsset.getId(), mSelectedAsset.getInAppItem().getGoogleStoreSKU(), "asset");
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssetUpdate(AssetDetailsRetrieved assetDetails) {

        // TODO: We need to track requests based on asset id, not just a count
        mAssetReqCounter--;
        // The count drops for every event, before the category group check below.
        if (mAssetReqCounter < 0) {
            return;
        }
        // Make sure the incoming category is the same one that activated the event in the first place
        if (assetDetails.getCategoryGroup().equals(mCategoryGroup)) {

            // These values must be read before mSelectedAsset is replaced, because they come from
            // the asset held until now.
            float storedAssetPrice = mSelectedAsset.getPrice();
            InAppItem storedInAppItem = mSelectedAsset.getInAppItem();
            String storedAssetBillingPeriod = mSelectedAsset.getPurchaseDuration();

            mSelectedAsset = assetDetails.getAsset();

            // If the stored price is greater than 0, keep it along with its in-app item and purchase duration
            // instead of the values returned with the updated asset.
            if (storedAssetPrice > 0) {
                mSelectedAsset.setPrice(storedAssetPrice);
                mSelectedAsset.setInAppItem(storedInAppItem);
                mSelectedAsset.setPurchaseDuration(storedAssetBillingPeriod);
            }

            // Auto-play is tried before rebinding, so the fresh details decide whether playback
            // starts.
            autoPlayMovieIfNeeded();


            bindUi();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSeriesUpdate(AssetSeriesRetrieved details) {

        // Make sure the incoming category is the same one that activated the event in the first place
        if (mSeriesRecommendation != null && details.getCategoryGroup().equals(mCategoryGroup)) {
            Log.d(TAG, "Recommendations handleSeriesUpdate: " + details);
            SeriesDetailsActivity.passthru(this, details.getSeries(), mSeriesRecommendation, mCategoryGroup, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecommendationsForAssetResult(RecommendationsForAssetResult result) {

        Log.d(TAG, "handleRecommendationsForAssetResult: ");

        List<Recommendations> recommendations = result.getRecommendations();
        List<Recommendations> filteredRecommendations = new ArrayList<>();

        // filter assets by rating if parental controls are enabled
        // if we have at least one asset for a given Recommendation, add it to the list of Recommendations to display
        if (recommendations.size() > 0) {
            for (int i = 0; i < recommendations.size(); i++) {
                String name = recommendations.get(i).getName();
                List<Asset> assets = recommendations.get(i).getAssets();

                if (ParentalControlsUtils.areControlsEnabled(this)) { //filter assets based on parental controls rating
                    assets = RatingsUtils.filterAssetsByRating(recommendations.get(i).getAssets(), ParentalControlsUtils.getRating(this));
                }

                if (assets.size() > 0) {
                    filteredRecommendations.add(new Recommendations(name, assets));
                }
            }
        }


        // The fragment is updated only when at least one row survives, so an empty result leaves
        // any rows already shown in place.
        if (filteredRecommendations.size() > 0) {
            RecommendationsFragment frag = (RecommendationsFragment) getSupportFragmentManager().findFragmentByTag(RECOMMENDATIONS_FRAG);
            if (frag != null) {
                frag.setRecommendations(filteredRecommendations);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecommendationsForAssetFailure(RecommendationsForAssetFailure failure) {
        // A failure is only logged; the recommendations fragment keeps whatever it showed before.
        Log.e(TAG, "handleRecommendationsForAssetFailure: " + failure.getMessage());
    }

    /**
     * The purchases answer may be posted from a network thread, so it is delivered on the main
     * thread, where the buy button can be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGetPurchasesResponse(GetPurchasesResponse event) {
        refreshBuyButton();
        // Posted after refreshBuyButton has run, so the runnable reads the updated label.
        mHandler.post(updateResumeButtonRunnable);
    }

    @SuppressLint("StaticFieldLeak")
    private class GetPlayRecordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            mAssetPlayRecord = mDbHelper.getDao().queryForId(mSelectedAsset.getId());
            mHandler.post(updateResumeButtonRunnable);
            return null;
        }
    }
}
