/*
 * Shows a list of Category items as cover-art tiles with titles in a RecyclerView. Each row's
 * click goes to one of two callbacks: the OnAssetSelectedListener given at construction or, when
 * that is null (as with the no-arg constructor), an OnCategoryClickedAdapter set later through
 * setOnCategoryClickListener. Items can be supplied up front or appended one at a time with
 * addCategory, which notifies the view of each insertion.
 */
package com.telvovia.ondemand.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.telvovia.api.data.Category;
import com.telvovia.ondemand.BrowseCategoryFragment;
import com.telvovia.ondemand.R;
import com.telvovia.util.CacheUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Category}.
 */
public class PromotedRecyclerViewAdapter extends RecyclerView.Adapter<PromotedRecyclerViewAdapter.ViewHolder> {

    /**
     * The two-argument constructor keeps the caller's list itself, so addCategory also grows that
     * list.
     */
    private final List<Category> mValues;
    private final BrowseCategoryFragment.OnAssetSelectedListener mListener;
    /**
     * Not final because it is read only at click time, so it can be set after rows are bound and
     * still take effect.
     */
    private OnCategoryClickedAdapter mCategoryListener;

    /**
     * Starts empty with no asset listener, so every row click goes to mCategoryListener; rows are
     * added through addCategory.
     */
    public PromotedRecyclerViewAdapter() {
        mValues = new ArrayList<>();
        mListener = null;
    }

    public PromotedRecyclerViewAdapter(List<Category> items, BrowseCategoryFragment.OnAssetSelectedListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // passed only so the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Keeping the item on the holder lets the click handlers read whatever item the recycled
        // holder currently shows, not the one bound first.
        holder.mItem = mValues.get(position);
        String title = mValues.get(position).getName();
        holder.mAssetName.setText(title);

        // Convert http to static address for caching.
        String image = mValues.get(position).getImage();

        // On a load failure the gallery icon is shown, and a 200 ms cross-fade replaces the
        // previous image left in the reused view.
        Glide.with(holder.mView.getContext())
                .load(CacheUtils.cacheUrl(image))
                .error(R.drawable.ic_menu_gallery)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(holder.mCoverArt);

        // mListener is final, so every row of a given adapter takes the same branch.
        if (null != mListener) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onCategorySelected(holder.mItem, holder.mCoverArt);
                    }
                }
            });
        } else {
            // The null check runs on click, not on bind, so a listener set after binding is still
            // used, and clicks before that do nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mCategoryListener) {
                        mCategoryListener.categoryClicked(holder.mCoverArt, holder.mItem);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mCoverArt;
        public final TextView mAssetName;
        public Category mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAssetName = view.findViewById(R.id.assetTitle);
            mCoverArt = view.findViewById(R.id.coverArt);
            // The scale type is fixed once per holder rather than on every bind.
            mCoverArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCoverArt.toString() + "'";
        }
    }

    public interface OnCategoryClickedAdapter {
        void categoryClicked(View view, Category category);
    }

    /**
     * Appends at the end and notifies only that slot: with 3 items, the new one lands at index 3
     * and notifyItemInserted(3) updates just that row.
     */
    public void addCategory(Category category) {
        mValues.add(category);
        notifyItemInserted(mValues.size() - 1);
    }

    public void setOnCategoryClickListener(OnCategoryClickedAdapter listener) {
        mCategoryListener = listener;
    }

}
