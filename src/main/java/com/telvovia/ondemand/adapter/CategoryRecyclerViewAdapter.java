/*
 * Lists category rows, each one a horizontal nested RecyclerView, stored in a SparseArray under an
 * integer key. Adapter positions are SparseArray indexes, so rows appear in ascending key order
 * whatever order they were added in. addRow inserts or replaces a row and removeRow deletes one,
 * and each reports the change at the key's computed index. Each CategoryRow supplies its own asset
 * adapter or promoted adapter; this adapter only sets the header text and attaches one of those
 * adapters to the nested list.
 */
package com.telvovia.ondemand.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.ondemand.BrowseCategoryFragment;
import com.telvovia.ondemand.R;
import com.telvovia.ondemand.ui.CategoryRow;
import com.telvovia.ondemand.ui.SpaceItemDecoration;

/**
 * {@link RecyclerView.Adapter} that displays category rows, each with its own horizontal asset list.
 */
public class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<CategoryRecyclerViewAdapter.ViewHolder> {

    /**
     * SparseArray keeps its keys sorted, so keys 0, 3 and 7 appear at positions 0, 1 and 2.
     */
    private final SparseArray<CategoryRow> mIdMap = new SparseArray<>();

    public CategoryRecyclerViewAdapter(BrowseCategoryFragment.OnAssetSelectedListener listener) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_category, parent, false);

        // The layout manager and spacing decoration are set once, when the holder is created, so
        // rebinding a recycled holder does not stack extra decorations.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.assetList);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(parent.getContext().getResources().getDimensionPixelSize(R.dimen.recycler_view_item_spacing)));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position N is the N-th entry in ascending key order, not the key itself.
        holder.mItem = mIdMap.valueAt(position);
        // A null or empty display name hides the header instead of showing a blank line.
        if (holder.mItem.getDisplayName() != null && holder.mItem.getDisplayName().length() > 0) {
            holder.mCategoryName.setText(holder.mItem.getDisplayName());
            holder.mCategoryName.setVisibility(View.VISIBLE);
        } else {
            holder.mCategoryName.setVisibility(View.GONE);
        }
        // Promoted rows show the promoted adapter; all other rows show the asset adapter.
        if(holder.mItem.isPromoted()){
            holder.mAssetList.setAdapter(holder.mItem.getPromotedAdapter());
        }else {
            holder.mAssetList.setAdapter(holder.mItem.getAssetAdapter());
        }
        // This check reads the asset adapter's count even for promoted rows, and the row is only
        // ever made visible here.
        if (holder.mItem.getAssetAdapter().getItemCount() > 0) {
            holder.mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mIdMap.size();
    }

    /**
     * The index is read before removal, because the key is gone afterwards; with keys 0, 3 and 7,
     * removing 3 reports index 1. An unknown key changes nothing.
     */
    public void removeRow(int pos) {
        if(mIdMap.get(pos)!=null){
            int index = mIdMap.indexOfKey(pos);
            mIdMap.remove(pos);
            notifyItemRemoved(index);
        }
    }

    public void addRow(int pos, CategoryRow row) {
        // Whether the key is new is checked before the put. A new key reports an insertion at its
        // sorted index (keys 0 and 7 plus 3 gives index 1); an existing key reports a change at
        // its unchanged index.
        boolean isNew = mIdMap.indexOfKey(pos) < 0;
        mIdMap.put(pos, row);
        if (isNew) {
            notifyItemInserted(mIdMap.indexOfKey(pos));
        } else {
            notifyItemChanged(mIdMap.indexOfKey(pos));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mCategoryName;
        public final RecyclerView mAssetList;
        public CategoryRow mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCategoryName = (TextView) view.findViewById(R.id.categoryName);
            mAssetList = (RecyclerView) view.findViewById(R.id.assetList);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCategoryName.getText() + "'";
        }
    }
}
