/*
 * Binds a list of assets into cover-art tiles with a title, and loads each cover through Glide
 * from a cached URL at one of two fixed tile sizes. For each row, onBindViewHolder first chooses
 * the title text, then swaps in the covers of the matching entry in the series list when the asset
 * is an episode, then sizes the cover view from the chosen image. Last, it sets a click handler
 * that reports either the series or the asset to the listener. The listener also serves as the
 * Context for dimension lookups. useSeriesTitle only affects binds that happen after it is called.
 */
package com.telvovia.ondemand.adapter;

import android.annotation.SuppressLint;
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
import com.telvovia.api.data.Series;
import com.telvovia.ondemand.BrowseCategoryFragment;
import com.telvovia.ondemand.R;
import com.telvovia.ondemand.util.ImageUtils;
import com.telvovia.util.CacheUtils;

import java.util.List;

public class AssetRecyclerViewAdapter extends RecyclerView.Adapter<AssetRecyclerViewAdapter.ViewHolder> {

    private final List<Asset> mValues;
    private final List<Series> mSeriesList;
    private final BrowseCategoryFragment.OnAssetSelectedListener mListener;
    private Context mContext;
    private boolean mUseSeriesTitle;
    private boolean mIsSmall;

    public AssetRecyclerViewAdapter(List<Asset> items, BrowseCategoryFragment.OnAssetSelectedListener listener,
                                    List<Series> series, boolean isSmall, boolean useSeriesTitle) {
        mValues = items;
        mListener = listener;
        // The listener is cast to Context, so a listener that is not a Context throws
        // ClassCastException during construction.
        mContext = (Context) listener;
        mUseSeriesTitle = useSeriesTitle;
        mIsSmall = isSmall;
        mSeriesList = series;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // In series-title mode an episode shows only its series name. Otherwise an episode gets a
        // season/episode prefix: season 2, episode 5, titled "Pilot" becomes "S2-E5 Pilot".
        if (mUseSeriesTitle && holder.mItem.getSeries() != null) {
            holder.mAssetName.setText(holder.mItem.getSeries().getName());
        }
        else {
            final String title = mValues.get(position).getTitle();
            if (holder.mItem.getSeries() != null) {
                holder.mAssetName.setText(String.format("S%d-E%d %s",
                        holder.mItem.getSeries().getSeasonNumber(),
                        holder.mItem.getSeries().getEpisodeNumber(),
                        title));
            }
            else {
                holder.mAssetName.setText(title);
            }
        }
        List<AssetImage> covers = holder.mItem.getCoverImages();
        Series coverSeries = null;
        // For a series episode, covers come from the entry in mSeriesList whose id equals the
        // episode's series id. If none matches, the asset's own covers stay and coverSeries stays
        // null, so a click falls back to onAssetSelected.
        if (holder.mItem.getSeries() != null && mSeriesList.size() > 0) {
            for (Series s : mSeriesList) {
                if (s.getId() == holder.mItem.getSeries().getSeriesId()) {
                    covers = s.getCoverImages();
                    coverSeries = s;
                    break;
                }
            }
        }
        else {
            covers = holder.mItem.getCoverImages();
        }
        // The holder's current width is passed in, and a view that has not been laid out yet
        // reports 0.
        AssetImage bestImage = AssetImage.findBestImageForWidth(holder.mView.getWidth(), covers);
        final String cover = bestImage.getUri();
        int width = mIsSmall ? mContext.getResources().getDimensionPixelSize(R.dimen.small_recycler_view_asset_item_image_width) :
                mContext.getResources().getDimensionPixelSize(R.dimen.recycler_view_asset_item_image_width);
        int height = mIsSmall ? mContext.getResources().getDimensionPixelSize(R.dimen.small_recycler_view_asset_item_image_height) :
                mContext.getResources().getDimensionPixelSize(R.dimen.recycler_view_asset_item_image_height);
        // The starting size is the fixed tile size, small or regular depending on mIsSmall.
        ViewGroup.LayoutParams desiredSize = new ViewGroup.LayoutParams(width, height);
        // The width and height read back from desiredSize afterwards are what the cover view gets,
        // so this call's effect on desiredSize decides the final tile size.
        ImageUtils.getBestImageSizeForHeight(desiredSize, new ViewGroup.LayoutParams(bestImage.getWidth(), bestImage.getHeight()));
        ViewGroup.LayoutParams params = holder.mCoverArt.getLayoutParams();
        params.width = desiredSize.width;
        params.height = desiredSize.height;
        holder.mCoverArt.setLayoutParams(params);

        // A load failure shows the gallery icon, and a successful load fades in over 200 ms.
        Glide.with(holder.mView.getContext()).load(CacheUtils.cacheUrl(cover)).error(R.drawable.ic_menu_gallery)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(holder.mCoverArt);

        // Copied to a final local so the anonymous click listener can capture it.
        final Series finalCoverSeries = coverSeries;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // A series tap needs both an episode and a matched series entry. The episode's
                    // price, in-app item and purchase duration are sent along with the series.
                    if (holder.mItem.getSeries() != null && finalCoverSeries != null) {
                        mListener.onSeriesSelected(finalCoverSeries, holder.mCoverArt,
                                holder.mItem.getPrice(), holder.mItem.getInAppItem(),
                                holder.mItem.getPurchaseDuration());
                    } else {
                        mListener.onAssetSelected(holder.mItem, holder.mCoverArt);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Nothing is notified, so rows already on screen keep their old title until they are rebound.
     */
    public void useSeriesTitle(boolean useSeriesTitle) {
        mUseSeriesTitle = useSeriesTitle;
    }

    /**
     * Holds the tile's views and the asset last bound to it; the click handler reads mItem when
     * the tap happens.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mCoverArt;
        public final TextView mAssetName;
        public Asset mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAssetName = (TextView) view.findViewById(R.id.assetTitle);
            mCoverArt = (ImageView) view.findViewById(R.id.coverArt);
            // FIT_CENTER scales the whole cover into the sized view without cropping it.
            mCoverArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCoverArt.toString() + "'";
        }
    }
}
