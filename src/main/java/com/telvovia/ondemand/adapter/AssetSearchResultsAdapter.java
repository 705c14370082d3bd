/*
 * Shows a growing list of search-result assets as cover tiles, resolving each episode's series
 * through a map keyed by series id. Results arrive through addAssets or addAsset. Series arrive
 * separately through addSeries, which stores the series and refreshes every result belonging to
 * it, so the rebind uses the series' covers and can send the click to the series listener. Both
 * listeners are optional and set after construction. clearAdapter empties the results but keeps
 * the series map.
 */
package com.telvovia.ondemand.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.AssetImage;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Series;
import com.telvovia.ondemand.R;
import com.telvovia.util.CacheUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetSearchResultsAdapter extends RecyclerView.Adapter {

    private List<Asset> mResults = new ArrayList<>();
    /**
     * Keyed by series id; calling addSeries again with the same id replaces the stored series.
     */
    private Map<Integer, Series> mSeriesIdMap = new HashMap<>();
    private OnAssetClickedAdapter mAssetListener;
    private OnSeriesClickedAdapter mSeriesListener;
    private boolean mUseSeriesTitle;

    public AssetSearchResultsAdapter(boolean useSeriesTitle) {
        mUseSeriesTitle = useSeriesTitle;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.recycler_view_asset_item, parent, false);
            return new ResultViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Asset asset = mResults.get(position);
        final ResultViewHolder viewHolder = (ResultViewHolder) holder;
            // In series-title mode an episode shows its series name; otherwise the asset title is
            // shown, or an empty string when the title is null.
            if (mUseSeriesTitle && asset.getSeries() != null) {
                viewHolder.assetTitle.setText(asset.getSeries().getName());
            }
            else {
                viewHolder.assetTitle.setText(asset.getTitle() != null ? asset.getTitle() : "");
            }
            String imageUri;
            // Series covers are used only once addSeries has supplied that series; until then the
            // asset's own covers are shown.
            if (asset.getSeries() != null && mSeriesIdMap.containsKey(asset.getSeries().getSeriesId())) {
                Series series = mSeriesIdMap.get(asset.getSeries().getSeriesId());
                imageUri = AssetImage.findBestImageForWidth(viewHolder.itemView.getWidth(), series.getCoverImages()).getUri();
            }
            else {
                imageUri = AssetImage.findBestImageForWidth(viewHolder.itemView.getWidth(), asset.getCoverImages()).getUri();
            }
            Glide.with(viewHolder.itemView.getContext()).load(CacheUtils.cacheUrl(imageUri))
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(viewHolder.coverArt);
            // Clicks are handled by the item view, not the cover image.
            viewHolder.coverArt.setClickable(false);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A series click needs a known series and a series listener. If the series is
                    // known but no series listener is set, the click falls through to the asset
                    // listener.
                    if (asset.getSeries() != null && mSeriesIdMap.containsKey(asset.getSeries().getSeriesId()) && mSeriesListener != null) {
                        Series s = mSeriesIdMap.get(asset.getSeries().getSeriesId());
                        mSeriesListener.seriesClicked(viewHolder.coverArt, s, asset.getPrice(), asset.getInAppItem(), asset.getPurchaseDuration());
                    }
                    else if (mAssetListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The asset is read at the holder's current adapter position at click
                        // time, not the position it was bound at. A holder whose item is being
                        // removed has no position, and its click is ignored.
                        mAssetListener.assetClicked(viewHolder.coverArt, mResults.get(viewHolder.getAdapterPosition()));
                    }
                }
            });
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }

    public void addAssets(List<Asset> assets) {
        mResults.addAll(assets);
        // The whole list is refreshed instead of only the appended range.
        notifyDataSetChanged();
    }

    public void addAsset(Asset asset) {
        mResults.add(asset);
        // The new item is always last; adding to 3 existing results reports an insertion at
        // position 3.
        notifyItemInserted(mResults.size() - 1);
    }

    public void addSeries(Series s) {
        // Every result belonging to this series is refreshed so that it picks up the series
        // cover.
        mSeriesIdMap.put(s.getId(), s);
        // Counts alongside the for-each loop so each notified index matches the asset's position
        // in mResults.
        int assetPosition = 0;
        for (Asset a : mResults) {
            if (a.getSeries() != null && a.getSeries().getSeriesId() == s.getId()) {
                notifyItemChanged(assetPosition);
            }
            assetPosition++;
        }
    }

    public void clearAdapter() {
        // The size is captured before clearing, because it reads 0 afterwards; with 12 results,
        // positions 0 to 11 are reported removed.
        int size = mResults.size();
        mResults.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void setOnAssetClickListener(OnAssetClickedAdapter listener) {
        mAssetListener = listener;
    }

    public void setOnSeriesClickListener(OnSeriesClickedAdapter listener) {
        mSeriesListener = listener;
    }

    /**
     * Holds only the views; the bound asset is captured by the click handler's closure instead.
     */
    static class ResultViewHolder extends RecyclerView.ViewHolder {
        ImageView coverArt;
        TextView assetTitle;

        public ResultViewHolder(View itemView) {
            super(itemView);
            coverArt = (ImageView) itemView.findViewById(R.id.coverArt);
            assetTitle = (TextView) itemView.findViewById(R.id.assetTitle);
        }
    }

    public interface OnAssetClickedAdapter {
        void assetClicked(View v, Asset a);
    }

    public interface OnSeriesClickedAdapter {
        /**
         * Receives the tapped cover view, the series, and the episode's price, in-app item and
         * purchase duration.
         */
        void seriesClicked(View v, Series s, float price, InAppItem inAppItem, String purchaseDuration);
    }
}
