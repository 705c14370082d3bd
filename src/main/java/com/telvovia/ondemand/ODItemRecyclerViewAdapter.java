/*
 * Binds a list of AppConfig entries to app tiles in a RecyclerView. Each tile loads the entry's
 * icon through Glide from the URL given by CacheUtils.cacheUrl. A locked overlay is shown when the
 * paywall is active and the app is paywalled, and row clicks are passed to the listener. After
 * every layout of the image, the overlay is resized so it covers only the area the scaled picture
 * fills. The adapter keeps the caller's list by reference, so it reads whatever that list holds at
 * bind time.
 */
package com.telvovia.ondemand;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.AppConfig;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.util.CacheUtils;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AppConfig} and makes a call to the
 * specified {@link ODCategoryFragment.OnListFragmentInteractionListener}.
 */
public class ODItemRecyclerViewAdapter extends RecyclerView.Adapter<ODItemRecyclerViewAdapter.ViewHolder> {

    private final List<AppConfig> mValues;
    private final ODCategoryFragment.OnListFragmentInteractionListener mListener;
    /**
     * Fetched once from the service manager at construction. When it is null, no tile ever shows
     * the locked overlay.
     */
    private TransactionManager tm;
    /**
     * Taken from the parent in onCreateViewHolder, which runs for a holder before that holder can
     * be bound. It is therefore set by the time onBindViewHolder uses it for the paywall check.
     */
    private Context mContext;

    public ODItemRecyclerViewAdapter(List<AppConfig> items, ODCategoryFragment.OnListFragmentInteractionListener listener) {
        tm = ODServiceManager.instance().getTransactionManager();
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.od_app_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its item, so the callbacks created during this bind read whichever item
        // the holder currently carries.
        holder.mItem = mValues.get(position);
        
        holder.mView.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View view) {
	        if (null != mListener) {
	          // Notify the active callbacks interface (the activity, if the
	          // fragment is attached to one) that an item has been selected.
	          mListener.onListFragmentInteraction(holder.mItem);
	        }
	      }
	    });
        
        holder.mAppImage.setContentDescription(holder.mItem.getName());
		// If loading fails, the gallery icon is shown instead. The 200 ms cross-fade softens the
		// swap from the image a recycled tile still held.
		Glide
			.with(holder.mView.getContext())
    		.load(CacheUtils.cacheUrl(holder.mItem.getIconUrl()))
    		.error(R.drawable.ic_menu_gallery)
    		.transition(DrawableTransitionOptions.withCrossFade(200))
    		.into(holder.mAppImage);
		
		// Resize the locked overlay to match the area the image actually
		// occupies inside the ImageView once it has been laid out.
		// The listener of an earlier bind is removed first, so a rebound holder keeps only one.
		holder.mAppImage.removeOnLayoutChangeListener(holder.mLayoutListener);
		// Captures this holder, so the overlay being resized always belongs to the same tile as
		// the image that was laid out.
		holder.mLayoutListener = new View.OnLayoutChangeListener() {
		    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		    	ImageView iv = (ImageView)v;
		    	Drawable d = iv.getDrawable();
		    	// Without a drawable there are no bounds to map, so the overlay keeps its last
		    	// size.
		    	if (d!= null ) {
		    		RectF rect = new RectF(); 
		    		Matrix m = iv.getImageMatrix();
		    		// The image matrix carries the scaling and offset of the ImageView's scale
		    		// type, so mapping the drawable bounds gives where the picture really sits.
		    		// For example, a 100x50 drawable scaled by 2 and shifted down 25 px maps to
		    		// (0,25)-(200,125), which gives a 200x100 overlay.
		    		m.mapRect(rect, new RectF(d.getBounds())); //rect is the bounds of the image within the imageview
		    		// The cast requires the overlay's parent to be a FrameLayout.
		    		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.mLockedOverlay.getLayoutParams();
		    		// Each edge is rounded before subtracting, so the size matches the pixel edges
		    		// the picture is drawn on.
		    		lp.height = Math.round(rect.bottom)-Math.round(rect.top);
		    		lp.width = Math.round(rect.right)-Math.round(rect.left);
		    		
		    		// Setting layout params requests a new layout. Posting defers that request
		    		// until after the current layout pass, instead of issuing it from inside the
		    		// callback.
		    		holder.mLockedOverlay.post(new Runnable() {
		                @Override
						public void run() {
		            		holder.mLockedOverlay.setLayoutParams(lp);
		                }
		            });
		    		
		    	}

		    }
		};
		holder.mAppImage.addOnLayoutChangeListener(holder.mLayoutListener);
		
		// Visibility is set on both branches because a recycled holder keeps whatever state the
		// last bound item left. INVISIBLE rather than GONE keeps the overlay in the layout.
		if(tm!=null && tm.isPayWallActive(mContext) && tm.isAppPaywalled(holder.mItem.getAppId()))
		{
			holder.mLockedOverlay.setVisibility(View.VISIBLE);
		} else {
			holder.mLockedOverlay.setVisibility(View.INVISIBLE);
		}
        
        // Set onclick listener
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onItemSelected(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View mLockedOverlay;
        public final ImageView mAppImage;
        public AppConfig mItem;
        /**
         * Holds the listener that the latest bind attached to mAppImage. It is unset until the
         * first bind.
         */
        View.OnLayoutChangeListener mLayoutListener;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLockedOverlay = view.findViewById(R.id.app_item_locked_overlay);
            mAppImage = (ImageView) view.findViewById(R.id.app_image);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
