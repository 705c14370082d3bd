/*
 * Lists the channel groups passed in through the intent in a spinner, updates the rent button
 * label and channel list on each selection, and on a rent click passes the selected group's id and
 * sku to the BillingManager created in onCreate. After a successful purchase update,
 * BillingManager's callback sets the button to the pending text. That text then acts as state:
 * onResume skips the payment refresh and clicks are ignored while it shows. The activity is on the
 * event bus only between onResume and onPause, and each GetPurchasesResponse checks whether the
 * selected group is now playable, finishing the activity if it is.
 */
package com.telvovia.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;
import com.telvovia.ondemand.adapter.ChannelRecyclerViewAdapter;
import com.telvovia.ondemand.data.ChannelGroupInfo;
import com.telvovia.ondemand.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lets the user pick one of the TV Channel Groups, shows its price and channel list, and rents it via {@link BillingManager}.
 * <p>
 * Once the purchases are updated (GetPurchasesResponse event), it checks with canPlayTvChannelGroup
 * whether the selected Channel Group can be played and closes itself if so.
 * </p>
 */

public class ChannelGroupRentActivity extends AppCompatActivity {
    private static final String TAG = "ChannelGrpRentActivity";

    private static final String CHANNEL_GROUP_INFO = "CHANNEL_GROUP_INFO";

    /**
     * Sent with every purchase started from this screen as the server-side transaction type.
     */
    private static final String TRANSACTION_TYPE_TV_CHANNEL_GROUP = "tv_chan_group";

    private Button mRentButton;
    private EventBus mBus = EventBus.getDefault();
    private ArrayList<ChannelGroupInfo> mChannelGroupInfo = new ArrayList<>();
    private RecyclerView mChannelList;
    private ChannelRecyclerViewAdapter mChannelListAdapter;
    private ChannelGroupInfo mSelectedGroup = null;
    private BillingManager mBillingManager;

    /* Flag to throttle channel rent button if clicked multiple times */
    private boolean mRentButtonClicked = false;

    /**
     * Starts a new ChannelGroupRentActivity for the given channel groups
     */
    public static void startActivity(Activity act, ArrayList<ChannelGroupInfo> channelGroupInfo) {

        Intent intent = new Intent(act, ChannelGroupRentActivity.class);
        // The list is passed as a Serializable extra
        intent.putExtra(CHANNEL_GROUP_INFO, channelGroupInfo);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_channel_group_rent);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The extra is written by startActivity above, and the loop below iterates it, so the
        // activity expects to be launched through that method.
        mChannelGroupInfo = (ArrayList<ChannelGroupInfo>) getIntent().getSerializableExtra(CHANNEL_GROUP_INFO);

        final Spinner spinner = (Spinner) findViewById(R.id.channelGroupSelector);

        mRentButton = (Button) findViewById(R.id.btnRent);

        mChannelList = (RecyclerView) findViewById(R.id.channelList);

        // Vertical channel list
        mChannelList.setLayoutManager(new LinearLayoutManager(this));

        List<String> spinnerKeys = new ArrayList<>();
        for (ChannelGroupInfo channelGroup : mChannelGroupInfo) {
            spinnerKeys.add(channelGroup.getName());
        }

        // If only one group just remove spinner's background
        if (mChannelGroupInfo.size() < 2) {

            spinner.setBackground(null);
        }

        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, spinnerKeys));

        // show the price and the channels of the selected group
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes mChannelGroupInfo directly because spinnerKeys was filled
                // from it in the same order.
                mSelectedGroup = mChannelGroupInfo.get(position);
                String periodString = TextUtils.getPeriodString(mSelectedGroup.getPurchaseDuration());

                mRentButton.setText(String.format(getString(R.string.buy_now_with_duration),
                        mSelectedGroup.getPrice(),
                        periodString));

                // A fresh adapter is built on each selection, replacing the previous group's
                // channel list.
                mChannelListAdapter = new ChannelRecyclerViewAdapter(mSelectedGroup.getChannels());
                mChannelList.setAdapter(mChannelListAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // When no item is selected do nothing
            }
        });

        // add rent listener
        mRentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onRentButtonPressed();
            }
        });

        // BillingManager calls this only for an OK response, after it has queued consumption and
        // started the server check, so the button stays pending until the server reports the
        // purchase.
        mBillingManager = new BillingManager(ChannelGroupRentActivity.this, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                showPendingButton();
            }
        });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means purchase events are handled only
        // while the activity is in the foreground.
        mBus.register(this);

        // Refresh the purchases unless a purchase is pending
        TransactionManager transactionManager = ODServiceManager.instance().getTransactionManager();

        // The pending label stands in for an in-progress purchase; refreshing payments then is
        // skipped because BillingManager itself refreshes them once the server approves the
        // transaction.
        if (transactionManager != null && !mRentButton.getText().toString().equals(getString(R.string.pending))) {
            transactionManager.updatePayments();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mBus.unregister(this);
    }

    @Override
    protected void onDestroy() {

        // destroy ends the billing connection and removes BillingManager's own event bus
        // subscription and network listener, which would otherwise outlive the activity.
        if (mBillingManager != null) mBillingManager.destroy();

        mBus.unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showPendingButton() {

        mRentButton.setText(R.string.pending);
    }

    private void onRentButtonPressed() {

        // The flag is set for 1000 ms after a click that reaches initiatePurchaseFlow, so taps
        // within that second are dropped.
        if (mRentButtonClicked) return;

        Log.d(TAG, "Rent button clicked: " + mSelectedGroup.getSku());

        if (mRentButton.getText().toString().equals(getString(R.string.pending))) {
            return;
        }

        // Only start the purchase once the billing client setup has finished
        if (mBillingManager != null) {

            // The code starts at -1, which equals SERVICE_DISCONNECTED, and changes only when
            // setup finishes. Before setup, -1 fails the test; after setup, OK (0) passes. Any
            // other result above -1 also passes.
            if (mBillingManager.getBillingClientResponseCode() > BillingClient.BillingResponse.SERVICE_DISCONNECTED) {

                mRentButtonClicked = true;

                // The Handler is created on the UI thread here, so the reset runs on the same
                // thread that reads the flag.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mRentButtonClicked = false;
                    }
                }, 1000);


                // This asks the server to create a transaction and then launches the Play purchase
                // dialog. Both steps use the sku and asset id cached inside BillingManager.
                mBillingManager.initiatePurchaseFlow(mSelectedGroup.getId(), mSelectedGroup.getSku(), TRANSACTION_TYPE_TV_CHANNEL_GROUP);
            }
        }
    }

    private void checkChannelGroupPlayable() {

        // No channel group selected yet
        if (mSelectedGroup == null) return;

        // This relies on the purchase list just refreshed by updatePayments, which is what
        // triggers the GetPurchasesResponse handled below.
        if (ODServiceManager.instance().getTransactionManager().canPlayTvChannelGroup(this, mSelectedGroup.getId())) {

            Toast.makeText(this, getString(R.string.channel_group_rented_success), Toast.LENGTH_LONG).show();

            // Close the Rent Activity
            finish();
        }
    }

    @Subscribe
    public void handleGetPurchasesResponse(GetPurchasesResponse response) {

        // Any purchase refresh triggers this, not only the one following a rent, so a group
        // already rented also closes the screen once it is selected.
        checkChannelGroupPlayable();
    }
}
