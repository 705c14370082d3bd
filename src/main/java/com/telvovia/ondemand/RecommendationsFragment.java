/*
 * Shows recommendations as a vertical list of rows, one row per Recommendations entry. onAttach
 * takes the host activity as the asset-selection listener, and onViewCreated installs a
 * CategoryRecyclerViewAdapter that uses it. setRecommendations then builds a synthetic Category
 * and a CategoryRow for each entry and adds them to that adapter. It must be called only after the
 * view exists, because it reads the adapter from the RecyclerView.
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
import com.telvovia.api.data.Recommendations;
import com.telvovia.ondemand.adapter.CategoryRecyclerViewAdapter;
import com.telvovia.ondemand.ui.CategoryRow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment showing rows of recommended assets.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link BrowseCategoryFragment.OnAssetSelectedListener} interface.
 */
public class RecommendationsFragment extends Fragment {

    private BrowseCategoryFragment.OnAssetSelectedListener mListener;

    private RecyclerView mRecyclerView;

    /**
     * Both maps are emptied each time a view is created for this fragment.
     */
    private Map<Integer, CategoryRow> mRecommendationRowMap;
    private Map<Integer, List<Asset>> mRecommendationToAssetsMap;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecommendationsFragment() {
    }

    @SuppressWarnings("unused")
    public static RecommendationsFragment newInstance() {
        return new RecommendationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRecommendationRowMap = new HashMap<>();
        mRecommendationToAssetsMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root of the layout is the RecyclerView itself, which onViewCreated casts from
        // getView().
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the adapter
        Context context = getView().getContext();
        mRecyclerView = (RecyclerView) getView();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // onAttach runs before onViewCreated, so mListener already holds the host activity here,
        // and the rows report clicks to it.
        mRecyclerView.setAdapter(new CategoryRecyclerViewAdapter(mListener));

        mRecommendationRowMap.clear();
        mRecommendationToAssetsMap.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException, rather than later on a click.
        if (context instanceof BrowseCategoryFragment.OnAssetSelectedListener) {
            mListener = (BrowseCategoryFragment.OnAssetSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BrowseCategoryFragment.OnAssetSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the host. Rows created earlier
        // keep the listener they were given.
        mListener = null;
    }

    public void setRecommendations(List<Recommendations> recommendationsList) {
        Log.d("RecommendationsFragment", "setRecommendations()");

        CategoryRecyclerViewAdapter categoryAdapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();

        if (categoryAdapter == null) {

            throw new IllegalStateException("setRecommendations(), CategoryRecyclerViewAdapter = null");

        } else {

            // An empty list adds no rows and changes nothing.
            for (int i = 0; i < recommendationsList.size(); i++) {

                // offset row keys by 1000 so they stay distinct
                int key = i + 1000;

                // The category is synthetic: for a list of two entries the rows get ids 1000 and
                // 1001, each named after its recommendation.
                Category category = new Category();
                category.setId(key);
                category.setName(recommendationsList.get(i).getName());

                CategoryRow row = new CategoryRow(category, mListener, true, false);
                row.useSeriesTitle( false );

                row.addAssets(recommendationsList.get(i).getAssets());
                // The row is added under its synthetic id, then position i is refreshed and the
                // row's own asset adapter redraws its items. A later call produces the same keys,
                // from 1000 upward, for its rows.
                categoryAdapter.addRow(key, row);
                categoryAdapter.notifyItemChanged(i);
                row.getAssetAdapter().notifyDataSetChanged();
            }
        }
    }
}
