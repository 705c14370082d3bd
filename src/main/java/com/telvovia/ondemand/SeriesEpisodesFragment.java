/*
 * Shows a series' episodes in a RecyclerView as a vertical list with one CategoryRow per season.
 * setSeriesInfo groups episodes by season number into two maps keyed by season, creating a row and
 * adding it to the adapter only for seasons not seen before. It then sorts each season by episode
 * number and loads it into its row. The maps persist across calls so rows are reused, and they are
 * emptied when a new view and adapter are built; getAllAssetIds reads them to build a playlist in
 * ascending season order. The host must implement the asset-selection listener, and setSeriesInfo
 * needs onViewCreated to have run.
 */
package com.telvovia.ondemand;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.Series;
import com.telvovia.ondemand.adapter.CategoryRecyclerViewAdapter;
import com.telvovia.ondemand.ui.CategoryRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link BrowseCategoryFragment.OnAssetSelectedListener}
 * interface.
 */
public class SeriesEpisodesFragment extends Fragment {

    private BrowseCategoryFragment.OnAssetSelectedListener mListener;
    private RecyclerView mRecyclerView;
    /**
     * Map the season number to its row and to its episode list; setSeriesInfo adds keys to both
     * maps together.
     */
    private Map<Integer, CategoryRow>mSeasonToEpisodeRowMap;
    private Map<Integer, List<Asset>> mSeasonToAssetsMap;

    public static SeriesEpisodesFragment newInstance() {
        return new SeriesEpisodesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSeasonToEpisodeRowMap = new HashMap<>();
        mSeasonToAssetsMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated layout root is itself the RecyclerView.
        Context context = getView().getContext();
        mRecyclerView = (RecyclerView) getView();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(new CategoryRecyclerViewAdapter(mListener));
        // The new adapter holds no rows, so the maps are emptied and the next setSeriesInfo adds
        // rows afresh.
        mSeasonToEpisodeRowMap.clear();
        mSeasonToAssetsMap.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity serves as the listener for row clicks; any other host fails at attach
        // time.
        if (context instanceof BrowseCategoryFragment.OnAssetSelectedListener) {
            mListener = (BrowseCategoryFragment.OnAssetSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns the field's own season map, so callers see its later changes.
     */
    public Map<Integer, List<Asset>> setSeriesInfo(Series series) {
        Log.d("SeriesEpisodesFragment", "setSeriesInfo:");
        CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
        // Existing rows and lists are emptied but kept in the maps, so a second call refills the
        // same rows without adding them to the adapter again.
        for (Map.Entry<Integer, CategoryRow> entry : mSeasonToEpisodeRowMap.entrySet()) {
            CategoryRow row = entry.getValue();
            if (row != null) {
                row.clear();
            }
            List<Asset> assetList = mSeasonToAssetsMap.get(entry.getKey());
            if (assetList != null) {
                assetList.clear();
            }
        }
        for (Asset asset : series.getEpisodes()) {
            int season = asset.getSeries().getSeasonNumber();
            CategoryRow row = mSeasonToEpisodeRowMap.get(season);
            if (row == null) {
                Category category = new Category();
                category.setName("Season "+season);
                category.setId(season);
                // Each season gets a synthetic Category whose id is the season number; for
                // example, season 2 becomes "Season 2" with id 2.
                row = new CategoryRow(category, mListener, true);
                row.useSeriesTitle(false);
                mSeasonToEpisodeRowMap.put(season, row);
                adapter.addRow(season, row);
            }

            List<Asset> assets = mSeasonToAssetsMap.get(season);
            if (assets == null) {
                assets = new ArrayList<>();
                mSeasonToAssetsMap.put(season, assets);
            }
            assets.add(asset);

            Log.d("SeriesEpisodesFragment", "mSeasonToAssetsMap: season="+season+" mSeasonToAssetsMap="+mSeasonToAssetsMap.size());
        }
        // Now sort the assets by episodeNumber
        for(Map.Entry<Integer, List<Asset>> e : mSeasonToAssetsMap.entrySet()) {
            int season = e.getKey();
            CategoryRow row = mSeasonToEpisodeRowMap.get(season);
            if (row != null) {
                List<Asset> assets = e.getValue();
                Collections.sort(assets, new Comparator<Asset>() {
                    @Override
                    public int compare(Asset a1, Asset a2) {
                        // Sorts ascending by episode number: episode 3 against 5 gives -2, so 3
                        // comes first.
                        return a1.getSeries().getEpisodeNumber() - a2.getSeries().getEpisodeNumber();
                    }
                });

                // The sorted list goes into the row after its clear above, and then both the outer
                // adapter and the row's own adapter are notified.
                row.addAssets(assets);
                adapter.notifyItemChanged(season);
                row.getAssetAdapter().notifyDataSetChanged();
                Log.d("SeriesEpisodesFragment", "setSeriesInfo: season="+season+" e.getValue()="+e.getValue().size());
            }
        }
        return mSeasonToAssetsMap;
    }

    /**
     * Counts first to size the array, then copies ids season by season; the TreeMap orders seasons
     * ascending, since the HashMap has no order. For example, season 2 with [21] and season 1 with
     * [11, 12] give [11, 12, 21]. Before any setSeriesInfo call the result is empty.
     */
    public int[] getAllAssetIds() {
        int assetCount = 0;
        // First pass, get the total number of assets
        for (Map.Entry<Integer, List<Asset>> e : mSeasonToAssetsMap.entrySet()) {
            assetCount += e.getValue().size();
        }

        int[] assetIds = new int[assetCount];
        int index = 0;
        Map<Integer, List<Asset>> sorted = new TreeMap<>(mSeasonToAssetsMap);
        for (Integer i : sorted.keySet()) {
            for (Asset asset : sorted.get(i)) {
                assetIds[index++] = asset.getId();
            }
        }
        Log.d("SeriesEpisodesFragment", "getAllAssetIds: assetsIds="+assetCount);
        return assetIds;
    }
}
