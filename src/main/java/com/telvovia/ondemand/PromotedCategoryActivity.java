/*
 * Shows the assets of a promoted category in a grid, gathered from several sub-category requests
 * that are answered over the EventBus. The first resume requests the promoted categories for the
 * group given in the intent. Each category with assets then gets its own asset request and raises
 * a pending counter, and each asset reply lowers it, so loading ends when the counter returns to
 * zero. Asset batches are rating-filtered, added to the grid adapter and scanned for series, whose
 * details arrive later and are merged into the adapter. The first asset received also supplies the
 * background image and the status bar colour.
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
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.AssetImage;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Series;
import com.telvovia.api.event.AssetSeriesRetrieved;
import com.telvovia.api.event.PromotedCategoriesRetrieved;
import com.telvovia.api.event.PromotedCategoryAssetsRetrieved;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.ondemand.adapter.AssetSearchResultsAdapter;
import com.telvovia.ondemand.parentalcontrols.ParentalControlsUtils;
import com.telvovia.util.CacheUtils;
import com.telvovia.util.RatingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PromotedCategoryActivity extends AppCompatActivity {

    private Category mCategory;
    private Asset mAsset;
    private RecyclerView mGridView;
    private AssetSearchResultsAdapter mAdapter;
    /**
     * Number of asset requests still unanswered. It rises once per requested category and falls
     * with each asset reply, and it never goes below zero.
     */
    private int mCategoryCountReq;
    private ProgressBar mProgressBar;
    private TextView mNoContentText;
    private List<Asset> mAssetList;
    private List<Category> mCategoryListForPromoted;
    /**
     * Maps a series id to its Series. An empty placeholder is stored when an asset refers to the
     * series, and fetched details are later stored under the returned series' id.
     */
    private Map<Integer, Series> mSeriesIdMap;
    /**
     * Ids whose details were requested; series replies for any other id are ignored.
     */
    private List<Integer> mRequestSeriesIdList;
    /**
     * True until the first resume sends the category request, so later resumes do not fetch and
     * add the same assets again.
     */
    private boolean mGetAssets;
    private String mCategoryGroup;

    private EventBus mBus = EventBus.getDefault();

    /**
     * The category travels as a Serializable extra, and onCreate throws if it is missing.
     */
    public static void startActivity(Activity context, Category category, String categoryGroup) {
        Intent i = new Intent(context, PromotedCategoryActivity.class);
        i.putExtra("CATEGORY", category);
        i.putExtra("CATEGORY_GROUP", categoryGroup);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promoted_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if( ab != null ){
            ab.setDisplayHomeAsUpEnabled( true );
            ab.setTitle("");
        }

        mCategoryGroup = getIntent().getStringExtra("CATEGORY_GROUP");
        mCategory = (Category) getIntent().getSerializableExtra("CATEGORY");
        // Without the parent category there is no id to send with the asset requests.
        if(mCategory == null) {
            throw new IllegalArgumentException("No Category In Intent");
        }

        mGridView =  findViewById(R.id.promoted_category_recycler);
        // The column count comes from a resource, so it can differ between screen configurations.
        int gridCount = getResources().getInteger(R.integer.grid_item_count);
        mGridView.setLayoutManager(new GridLayoutManager(this, gridCount, RecyclerView.VERTICAL, false));

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mNoContentText = findViewById(R.id.no_content_text);

        mAssetList = new ArrayList<>();
        mCategoryListForPromoted = new ArrayList<>();
        mSeriesIdMap = new HashMap<>();
        mRequestSeriesIdList = new ArrayList<>();

        mAssetList.clear();
        mSeriesIdMap.clear();
        mCategoryListForPromoted.clear();
        mRequestSeriesIdList.clear();
        mCategoryCountReq = 0;
        mGetAssets = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the service manager is not ready, no requests can be made, so the app relaunches
        // itself. An RTC alarm opens StartupActivity about 1000 ms later, and finishAffinity
        // closes this task's activities now.
        if( !ODServiceManager.instance().isInitalised() ){
            Log.d( "PromotedCatActivity", "onResume: ODServiceManager state unknown: RESTARTING APP!!!" );
            // need to restart the app at this point
            Intent startupIntent = new Intent(this, StartupActivity.class);
            AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            PendingIntent intent = PendingIntent.getActivity(this.getApplicationContext(), 1001,
                    startupIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, intent);

            finishAffinity();
            return;
        }

        // Registered from the first resume until destroy, so answers posted while the screen is
        // away are still delivered here.
        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }

        if(mNoContentText != null){
            mNoContentText.setText(R.string.no_items);
            mNoContentText.setVisibility(View.INVISIBLE);
        }

        // Payments are refreshed on every resume, not only the first.
        TransactionManager tm = ODServiceManager.instance().getTransactionManager();
        if( tm != null ){
            tm.updatePayments();
        }

        if(mGetAssets) {
            mGetAssets = false;
            ODServiceManager.instance().requestPromotedCategories(this, mCategoryGroup);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home ){
            ActivityCompat.finishAfterTransition( this );
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBus.unregister(this);
    }

    @SuppressLint("CheckResult")
    private void bindUi() {

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A background is set only when the asset has background images; findBestImageForWidth
        // chooses one for the display width in pixels.
        if (mAsset.getBackgroundImages() != null && mAsset.getBackgroundImages().size() > 0) {
            String url = AssetImage.findBestImageForWidth(metrics.widthPixels, mAsset.getBackgroundImages()).getUri();
            Glide.with(this).asBitmap()
                    .load(CacheUtils.cacheUrl(url))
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

                            final Animation animationFadeIn = AnimationUtils.loadAnimation(PromotedCategoryActivity.this, android.R.anim.fade_in);
                            final Animation animationFadeOut = AnimationUtils.loadAnimation(PromotedCategoryActivity.this, android.R.anim.fade_out);
                            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The bitmap is swapped in when the fade-out ends, so the
                                    // change happens while the view is hidden and then fades back
                                    // in.
                                    bkg.startAnimation(animationFadeIn);
                                    bkg.setImageBitmap(resource);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            bkg.startAnimation(animationFadeOut);

                            // setStatusBarColor exists only from Lollipop on. When the palette has
                            // no dark vibrant swatch, getDarkVibrantColor(0) returns 0, which is
                            // fully transparent.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                Palette p = Palette.from(resource).generate();
                                int statusColor = p.getDarkVibrantColor(0);
                                getWindow().setStatusBarColor(statusColor);
                            }
                            return false;
                        }
                    })
                    .into((ImageView) findViewById(R.id.details_background));
        }

        if ( getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mCategory.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePromotedCategoriesUpdate(PromotedCategoriesRetrieved event) {
        Log.d("PromotedCatActivity", "handlePromotedCategoriesUpdate: " + event.getCategories().size());
        // Only categories with at least one asset are requested, each with the group, the parent
        // category id and its own id. With three such categories the counter rises by three, and
        // three asset replies are awaited.
        if(event.getCategories().size() > 0) {
            for (Category cat : event.getCategories()) {
                if(cat.getNumAssets() > 0) {
                    Log.d("PromotedCatActivity", "handlePromotedCategoriesUpdate: " + cat.getName() + " " + cat.getNumAssets());
                    mCategoryListForPromoted.add(cat);
                    mCategoryCountReq++;
                    ODServiceManager.instance().requestAssetsForPromotedCategories(this, mCategoryGroup, mCategory.getId(), cat.getId());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePromotedCategoryAssetsUpdate(PromotedCategoryAssetsRetrieved event) {
        Log.d("PromotedCatActivity", "handlePromotedCategoryAssetsUpdate: " + event.getAssets().size());
        // A reply that arrives while nothing is pending is treated as not belonging to this
        // screen. This check also keeps the counter from going negative.
        if (mCategoryCountReq <= 0) {
            //is this assets update for this activity?
            return;
        } else {
            mCategoryCountReq--;
        }

        // An empty batch still counts as answered: it only lowers the counter and may end the
        // loading state.
        if(event.getAssets().size() > 0) {
            // The adapter is created lazily on the first non-empty batch. Until then the grid has
            // no adapter, and updateProgressBarVisibility shows the no-content text.
            if (mAdapter == null) {
                mAdapter = new AssetSearchResultsAdapter(true);
                mAdapter.setOnAssetClickListener(mHandleAssetClicked);
                mAdapter.setOnSeriesClickListener(mHandleSeriesClicked);
                mGridView.setAdapter(mAdapter);
            }
            final List<Asset> assets;
            // filter by the parental controls rating when controls are enabled
            if (ParentalControlsUtils.areControlsEnabled(this)) {
                assets = RatingsUtils.filterAssetsByRating(event.getAssets(), ParentalControlsUtils.getRating(this));
            } else {
                assets = event.getAssets();
            }

            //show 'no results found'?
            if (assets.isEmpty()) {
                // When filtering removes every asset in a batch, the parental-controls message is
                // shown. A later batch can still add items, and updateProgressBarVisibility then
                // hides the message again.
                if (mNoContentText != null) {
                    mNoContentText.setText(R.string.no_search_results_found_parental);
                    mNoContentText.setVisibility(View.VISIBLE);
                }
            } else {
                // Series ids are collected and their details requested before the assets reach the
                // adapter.
                doSeriesCheck(assets);
                mAssetList.addAll(assets);
                // mAsset is always the first asset ever added, so each later batch reruns bindUi
                // with that same asset and reloads the same background.
                mAsset = mAssetList.get(0);
                bindUi();
                mAdapter.addAssets(assets);
            }
        }

        updateProgressBarVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSeriesUpdate(AssetSeriesRetrieved event) {
        Log.d("PromotedCatActivity", "handleSeriesUpdate: ");
        // Replies are accepted only for requested ids and for this screen's category group.
        if( !mRequestSeriesIdList.contains( event.getSeriesId() ) || !event.getCategoryGroup().equals( mCategoryGroup )) {
            return;
        }
        // A null series in the reply leaves the placeholder in the map.
        if( event.getSeries() != null ){
            mSeriesIdMap.put( event.getSeries().getId(), event.getSeries());
            if(null != mAdapter) {
                mAdapter.addSeries( event.getSeries() );
            }
        }
    }

    /**
     * Called after every asset reply. While requests are still pending, nothing changes.
     */
    private void updateProgressBarVisibility() {
        if (mCategoryCountReq > 0) {
            return;
        }

        // hide progress
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        // Once loading ends, the no-content text is shown when there is no adapter (no non-empty
        // batch arrived) or the adapter has no items, and hidden otherwise.
        if (mNoContentText != null) {
            if(mAdapter != null) {
                if(mAdapter.getItemCount() <= 0) {
                    mNoContentText.setVisibility(View.VISIBLE);
                } else {
                    mNoContentText.setVisibility(View.INVISIBLE);
                }
            } else {
                mNoContentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clicks on single assets pass the tapped view and the category group on to DetailsActivity.
     */
    private AssetSearchResultsAdapter.OnAssetClickedAdapter mHandleAssetClicked =
            new AssetSearchResultsAdapter.OnAssetClickedAdapter() {
                @Override
                public void assetClicked(View view, Asset asset) {
                    showDetails(view, asset);
                }
            };

    /**
     * Series clicks pass on the price, in-app item and purchase duration that the adapter
     * supplies, together with the tapped view and the group.
     */
    private AssetSearchResultsAdapter.OnSeriesClickedAdapter mHandleSeriesClicked =
            new AssetSearchResultsAdapter.OnSeriesClickedAdapter() {
                @Override
                public void seriesClicked(View view, Series series, float price, InAppItem inAppItem, String purchaseDuration) {
                    showSeries(view, series, price, inAppItem, purchaseDuration);
                }
            };

    private void showDetails(View view, Asset asset) {
        DetailsActivity.launchWithTransition( this, asset, view, mCategoryGroup );
    }

    private void showSeries(View view, Series series, float price, InAppItem inAppItem, String purchaseDuration){
        Log.d("PromotedCatActivity", "showSeries: price="+price);
        SeriesDetailsActivity.startActivityWithTransition( this, series, view, mCategoryGroup, price, inAppItem, purchaseDuration );
    }

    /**
     * Adds an empty placeholder for each new series id in the batch. It then sends a details
     * request for every id in the map, including ids from earlier batches, and records each id so
     * that handleSeriesUpdate accepts the reply. For example, a first batch with series 7 and a
     * second with series 9 make the second call request both 7 and 9. Returns whether this batch
     * held any asset with a series.
     */
    private boolean doSeriesCheck(List<Asset> assets){
        boolean hasSeries = false;

        for(Asset asset : assets){
            if(asset.getSeries() != null){
                int seriesId = asset.getSeries().getSeriesId();
                if(!mSeriesIdMap.containsKey( seriesId )){
                    mSeriesIdMap.put( seriesId, new Series() );
                }
                hasSeries = true;
            }
        }

        for(Map.Entry<Integer,Series> entry : mSeriesIdMap.entrySet()){

            if(!mRequestSeriesIdList.contains( entry.getKey() )) {
                mRequestSeriesIdList.add( entry.getKey() );
            }

            ODServiceManager.instance().requestSeriesDetails(this, entry.getKey(), mCategoryGroup);
        }
        return hasSeries;
    }
}
