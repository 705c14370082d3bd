package com.telvovia.ondemand.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.Series;
import com.telvovia.ondemand.BrowseCategoryFragment;
import com.telvovia.ondemand.adapter.AssetRecyclerViewAdapter;
import com.telvovia.ondemand.adapter.PromotedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One row of CategoryRecyclerViewAdapter: a category name over a horizontal list of asset tiles,
 * or, for a promoted row, of promoted category tiles. Series added with addSeries give their
 * episodes the series cover and open the series when tapped.
 */
public class CategoryRow {

    private final Category mCategory;
    private final List<Asset> mAssets = new ArrayList<>();
    private final List<Series> mSeries = new ArrayList<>();
    private final List<Category> mPromotedCategories = new ArrayList<>();
    private final AssetRecyclerViewAdapter mAssetAdapter;
    private final PromotedRecyclerViewAdapter mPromotedAdapter;
    private boolean mUseSeriesTitle;
    private boolean mSort = false;
    private boolean mPromoted = false;

    /**
     * Episodes show their series' name.
     */
    public CategoryRow(Category category, BrowseCategoryFragment.OnAssetSelectedListener listener, boolean isSmall) {
        this(category, listener, isSmall, true);
    }

    /**
     * The listener must be the host activity (the adapters read resources through it). isSmall
     * picks the small tile size; useSeriesTitle shows an episode's series name instead of
     * "S1-E2 title".
     */
    public CategoryRow(Category category, BrowseCategoryFragment.OnAssetSelectedListener listener, boolean isSmall, boolean useSeriesTitle) {
        mCategory = category;
        mUseSeriesTitle = useSeriesTitle;
        mAssetAdapter = new AssetRecyclerViewAdapter(mAssets, listener, mSeries, isSmall, useSeriesTitle);
        mPromotedAdapter = new PromotedRecyclerViewAdapter(mPromotedCategories, listener);
    }

    public void useSeriesTitle(boolean useSeriesTitle) {
        mUseSeriesTitle = useSeriesTitle;
        mAssetAdapter.useSeriesTitle(useSeriesTitle);
    }

    /**
     * With sorting on, the row's assets are kept in title order (the series name for episodes
     * shown under their series' name).
     */
    public void setSort(boolean sort) {
        mSort = sort;
        sortAssets();
    }

    public void addAssets(List<Asset> assets) {
        mAssets.addAll(assets);
        sortAssets();
        mAssetAdapter.notifyDataSetChanged();
    }

    public void addAsset(Asset asset) {
        mAssets.add(asset);
        sortAssets();
        mAssetAdapter.notifyDataSetChanged();
    }

    /**
     * A series already in the row (same id) is replaced by the newer copy.
     */
    public void addSeries(Series series) {
        for (int i = 0; i < mSeries.size(); i++) {
            if (mSeries.get(i).getId() == series.getId()) {
                mSeries.set(i, series);
                return;
            }
        }
        mSeries.add(series);
    }

    public void setPromoted(boolean promoted) {
        mPromoted = promoted;
    }

    public boolean isPromoted() {
        return mPromoted;
    }

    public void addPromotedAsset(Category category) {
        mPromotedCategories.add(category);
        mPromotedAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the row: assets, series and promoted categories.
     */
    public void clear() {
        mAssets.clear();
        mSeries.clear();
        mPromotedCategories.clear();
        mAssetAdapter.notifyDataSetChanged();
        mPromotedAdapter.notifyDataSetChanged();
    }

    public String getDisplayName() {
        return mCategory.getName();
    }

    public RecyclerView.Adapter getAssetAdapter() {
        return mAssetAdapter;
    }

    public RecyclerView.Adapter getPromotedAdapter() {
        return mPromotedAdapter;
    }

    private void sortAssets() {
        if (!mSort) return;
        Collections.sort(mAssets, new Comparator<Asset>() {
            @Override
            public int compare(Asset a1, Asset a2) {
                return String.CASE_INSENSITIVE_ORDER.compare(sortTitle(a1), sortTitle(a2));
            }
        });
    }

    private String sortTitle(Asset asset) {
        String title = (mUseSeriesTitle && asset.getSeries() != null) ? asset.getSeries().getName() : asset.getTitle();
        return title != null ? title : "";
    }
}
