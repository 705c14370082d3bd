/*
 * Displays channels as rows showing a number and a name, bound from the list passed in at
 * construction. The list reference is stored as is, so later changes to it show only after the
 * caller notifies the adapter. No click handling is attached.
 */
package com.telvovia.ondemand.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.api.data.Channel;
import com.telvovia.ondemand.R;

import java.util.ArrayList;

public class ChannelRecyclerViewAdapter extends RecyclerView.Adapter<ChannelRecyclerViewAdapter.ViewHolder> {

    private ArrayList<Channel> mChannels;

    public ChannelRecyclerViewAdapter(ArrayList<Channel> channels) {
        mChannels = channels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_channel, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The channel is kept on the holder alongside its views.
        holder.mChannel = mChannels.get(position);

        // The channel number is shown as a plain integer string with no locale formatting, which
        // is why the lint warning is suppressed.
        holder.mChannelNum.setText(Integer.toString(holder.mChannel.getNumber()));
        holder.mChannelName.setText(holder.mChannel.getName());
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    /**
     * Looks up the number and name views once, when the holder is created, and reuses them on
     * every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mChannelNum;
        public final TextView mChannelName;
        public Channel mChannel;

        public ViewHolder(View view) {
            super(view);
            mChannelNum = view.findViewById(R.id.tvChannelNumber);
            mChannelName = view.findViewById(R.id.tvChannelName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mChannelName.toString() + "'";
        }
    }
}
