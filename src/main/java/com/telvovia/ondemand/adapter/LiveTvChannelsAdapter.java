/*
 * Shows live TV channels as tiles with a logo, name, number and lock overlay, and reports taps to
 * the listener. Whether the overlay shows is decided at bind time by
 * ChannelUtils.canPlayChannelGroup, using the channel's group ids and the group info passed in at
 * construction. Logos load through Glide from a cached URL, and channels without a logo URL get a
 * built-in TV icon.
 */
package com.telvovia.ondemand.adapter;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telvovia.api.data.Channel;
import com.telvovia.ondemand.R;
import com.telvovia.ondemand.data.ChannelGroupInfo;
import com.telvovia.ondemand.util.ChannelUtils;
import com.telvovia.util.CacheUtils;

import java.util.List;

public class LiveTvChannelsAdapter extends RecyclerView.Adapter<LiveTvChannelsAdapter.ViewHolder> {

    private List<Channel> mChannels;
    private LiveTvChannelClickListener mListener;
    private SparseArray<ChannelGroupInfo> mChannelGroupInfo;

    public LiveTvChannelsAdapter(List<Channel> channels, LiveTvChannelClickListener listener, SparseArray<ChannelGroupInfo> channelGroupInfo) {
        mChannels = channels;
        mListener = listener;
        mChannelGroupInfo = channelGroupInfo;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_tv_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mChannel = mChannels.get(position);
        // The listener is called with no null check, so a null listener throws on tap. It receives
        // holder.mChannel, meaning whichever channel was last bound to this holder.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLiveTvChannelClick(holder.mChannel);
            }
        });
        holder.mChannelName.setText(holder.mChannel.getName());
        holder.mChannelNumber.setText(Integer.toString(holder.mChannel.getNumber()));
        // The else branch sets the icon explicitly, so a recycled holder does not keep the
        // previous channel's logo.
        if (holder.mChannel.getLogoUrl() != null) {
            Glide.with(holder.mView.getContext()).load(CacheUtils.cacheUrl(holder.mChannel.getLogoUrl())).into(holder.mChannelLogo);
        } else {
            holder.mChannelLogo.setImageDrawable(AppCompatResources.getDrawable(holder.mView.getContext(), R.drawable.ic_tv_black_24dp));
        }
        // The overlay is invisible when the channel's groups are playable and visible otherwise;
        // INVISIBLE keeps its layout space.
        holder.mChannelLockedOverlay.setVisibility(ChannelUtils.canPlayChannelGroup(mChannelGroupInfo, holder.mChannel.getGroupIds()) ? View.INVISIBLE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mChannelLogo;
        public final FrameLayout mChannelLockedOverlay;
        public final TextView mChannelName;
        public final TextView mChannelNumber;
        public Channel mChannel;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mChannelLogo = view.findViewById(R.id.iv_channel_logo);
            mChannelLockedOverlay = view.findViewById(R.id.channel_locked_overlay);
            mChannelName = view.findViewById(R.id.tv_channel_name);
            mChannelNumber = view.findViewById(R.id.tv_channel_number);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Called with the tapped channel.
     */
    public interface LiveTvChannelClickListener {
        void onLiveTvChannelClick(Channel channel);
    }
}
