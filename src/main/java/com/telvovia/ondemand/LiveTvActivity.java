/*
 * Shows the channel list and decides, per channel, whether to play it or offer its groups for
 * rent. onResume registers on the event bus, then asks ODServiceManager for the channels and the
 * transaction manager for purchases. A channel reply refills mChannels and mGroups, and either
 * kind of reply rebuilds mLockedGroups in updateLockedGroups. The adapter holds mChannels and
 * mLockedGroups themselves, so both are refilled in place and each rebuild ends with
 * notifyDataSetChanged.
 */
package com.telvovia.ondemand;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Channel;
import com.telvovia.api.data.ChannelGroup;
import com.telvovia.api.event.server.ChannelsFailure;
import com.telvovia.api.event.server.ChannelsResult;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;
import com.telvovia.ondemand.adapter.LiveTvChannelsAdapter;
import com.telvovia.ondemand.data.ChannelGroupInfo;
import com.telvovia.ondemand.util.ChannelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The site's TV channels, by number, with their logos. A channel whose groups are all priced and
 * not rented by this device is locked: tapping it opens ChannelGroupRentActivity for those
 * groups. Any other channel plays in PlaybackActivity.
 */
public class LiveTvActivity extends AppCompatActivity implements LiveTvChannelsAdapter.LiveTvChannelClickListener {

    private static final String TAG = "LiveTvActivity";

    /**
     * Registered only from onResume to onPause; onResume fetches again, so replies missed while
     * paused are requested anew.
     */
    private final EventBus mBus = EventBus.getDefault();

    /**
     * Shared with the adapter, so it is cleared and refilled but never reassigned.
     */
    private final List<Channel> mChannels = new ArrayList<>();
    /**
     * Groups by id from the last channel reply; read only by updateLockedGroups.
     */
    private Map<Integer, ChannelGroup> mGroups = new HashMap<>();
    /**
     * The groups this device would have to rent, by group id. The adapter keeps this instance, so
     * it is refilled in place.
     */
    private final SparseArray<ChannelGroupInfo> mLockedGroups = new SparseArray<>();

    private LiveTvChannelsAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mProgressBar = findViewById(R.id.live_tv_progress);
        mEmptyText = findViewById(R.id.live_tv_empty);

        RecyclerView channelList = findViewById(R.id.live_tv_channels);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new LiveTvChannelsAdapter(mChannels, this, mLockedGroups);
        channelList.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As on the other screens: without a service state the app is restarted.
        if (!ODServiceManager.instance().isInitalised()) {
            Log.d(TAG, "onResume: ODServiceManager state unknown: RESTARTING APP!!!");
            Intent intent = new Intent(this, StartupActivity.class);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT with request code 1001 replaces any restart alarm already
            // pending. The alarm fires a second later, and finishAffinity closes this task's
            // activities meanwhile.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            finishAffinity();
            // Returning here leaves the activity unregistered and fetches nothing.
            return;
        }

        // Registered before the requests so that replies posted on the bus can reach the
        // subscribers below.
        mBus.register(this);
        // The channel list and the purchases are fetched on every resume, so a group rented in
        // ChannelGroupRentActivity unlocks on return.
        ODServiceManager.instance().fetchChannels(this);
        TransactionManager manager = ODServiceManager.instance().getTransactionManager();
        // With no transaction manager, purchases are not refreshed and every priced group counts
        // as locked.
        if (manager != null) {
            manager.updatePayments();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume can return before registering, so this check avoids unregistering a subscriber
        // that never registered.
        if (mBus.isRegistered(this)) {
            mBus.unregister(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity, returning to whatever started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLiveTvChannelClick(Channel channel) {
        if (ChannelUtils.canPlayChannelGroup(mLockedGroups, channel.getGroupIds())) {
            PlaybackActivity.launchIpTv(this, channel);
        } else {
            // Offer every locked group that carries this channel.
            ArrayList<ChannelGroupInfo> groups = new ArrayList<>();
            // Groups missing from mLockedGroups are free or already rented, so they are not
            // offered.
            for (Integer groupId : channel.getGroupIds()) {
                ChannelGroupInfo info = mLockedGroups.get(groupId);
                if (info != null) {
                    groups.add(info);
                }
            }
            ChannelGroupRentActivity.startActivity(this, groups);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleChannelsResult(ChannelsResult result) {
        mProgressBar.setVisibility(View.GONE);
        // Cleared even when the response is null, so a null response shows an empty list.
        mChannels.clear();
        mGroups.clear();
        if (result.getResponse() != null) {
            mChannels.addAll(result.getResponse().getChannels());
            // Sorted by Channel's natural order; each locked group's channel list is later built
            // in this order.
            Collections.sort(mChannels);
            mGroups.putAll(result.getResponse().getGroups());
        }
        // Locks depend on both the new groups and the new channels.
        updateLockedGroups();
        mEmptyText.setVisibility(mChannels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleChannelsFailure(ChannelsFailure failure) {
        Log.e(TAG, "handleChannelsFailure: " + failure.getMessage());
        mProgressBar.setVisibility(View.GONE);
        // A failure keeps the channels already shown; the empty text appears only when none were
        // loaded.
        mEmptyText.setVisibility(mChannels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGetPurchasesResponse(GetPurchasesResponse response) {
        // Rentals may have changed. Before any channel reply, mGroups is empty and nothing gets
        // locked.
        updateLockedGroups();
    }

    /**
     * A group is locked when it has a price and the transaction manager finds no active rental
     * of it (with no transaction manager, none is found).
     */
    private void updateLockedGroups() {
        TransactionManager manager = ODServiceManager.instance().getTransactionManager();
        // Rebuilt from scratch on each call, so a group rented since the last call drops out.
        mLockedGroups.clear();
        for (Map.Entry<Integer, ChannelGroup> entry : mGroups.entrySet()) {
            int groupId = entry.getKey();
            ChannelGroup group = entry.getValue();
            // A group priced 0 is never locked. A group priced above 0 is locked when the manager
            // is null or reports that the group cannot be played.
            if (group.getPrice() > 0 && (manager == null || !manager.canPlayTvChannelGroup(this, groupId))) {
                ChannelGroupInfo info = new ChannelGroupInfo(groupId, group.getName(), group.getPrice(),
                        group.getPurchaseDuration(), group.getInAppItem().getGoogleStoreSKU());
                for (Channel channel : mChannels) {
                    if (channel.getGroupIds().contains(groupId)) {
                        // A channel that belongs to several locked groups is added to each group's
                        // info.
                        info.getChannels().add(channel);
                    }
                }
                mLockedGroups.put(groupId, info);
            }
        }
        // A single refresh after the whole rebuild, rather than one per group.
        mAdapter.notifyDataSetChanged();
    }
}
