/*
 * Hosts the on-demand home screen: a toolbar, a navigation drawer and a category list fragment
 * whose column count is worked out from screen and image widths on every start. The site id saved
 * on pause is compared on the next create, and a change of site deletes the local database. If the
 * service manager is not initialised on resume, the app is scheduled to restart at
 * StartupActivity. Item selections go to a purchase dialog for paywalled apps, to live TV for one
 * package, or to the browse screen.
 */
package com.telvovia.ondemand;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.AppConfig;
import com.telvovia.api.data.MobileDevices;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.ondemand.activation.ActivationActivity;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.ondemand.parentalcontrols.ParentalControlActivity;

public class ODLaunchActivity
		extends AppCompatActivity
		implements
		NavigationView.OnNavigationItemSelectedListener,
		ODCategoryFragment.OnListFragmentInteractionListener {

	/**
	 * Looked up in onCreate. Both onStart and setMenuEnabled rely on it being set.
	 */
	private NavigationView mNavView;

	/**
	 * Starts the activity with a plain intent that carries no extras or flags.
	 */
	public static void launch(Context context) {
		Intent odIntent = new Intent(context, ODLaunchActivity.class);

		context.startActivity(odIntent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_odlaunch);

		// Setup the toolbar for the activity
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		// The title is the site name the service manager holds at creation time.
		this.setTitle(ODServiceManager.instance().getSiteName());

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
				drawer,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		// syncState aligns the toolbar's drawer icon with whether the drawer is currently open.
		toggle.syncState();

		// Menu item listener
		mNavView = (NavigationView) findViewById(R.id.nav_view);
		mNavView.setNavigationItemSelectedListener(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// OD_BROWSE_SITE_ID is written in onPause. The default of 0 means nothing has been saved
		// yet, as on first run.
		int site_id_on_start = preferences.getInt("OD_BROWSE_SITE_ID", 0);

		Log.d("ODLaunchActivity", "onCreate: " + site_id_on_start + " " + ODServiceManager.instance().getSiteId());

		// Only a saved, nonzero id that differs from the current site triggers the deletion. Saved
		// 12 against current 12 keeps the data, saved 12 against current 15 deletes it, and saved
		// 0 never does.
		if ((site_id_on_start != 0) && (site_id_on_start != ODServiceManager.instance().getSiteId())) {

			// The helper is needed only for the deletion and is closed straight after it.
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			dbHelper.deleteDatabase(this);
			Log.d("ODLaunchActivity", "onCreate: dbHelper.deleteDatabase(this); ");
			dbHelper.close();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the service manager is not initialised, the app restarts from StartupActivity
		// instead of continuing in this activity.
		if (!ODServiceManager.instance().isInitalised()) {
			Log.d("ODLaunchActivity", "onResume: ODServiceManager state unknown: RESTARTING APP!!!");
			Intent startActivity = new Intent(ODLaunchActivity.this, StartupActivity.class);
			AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			// FLAG_CANCEL_CURRENT replaces any pending intent with request code 1001 still waiting
			// from an earlier restart, so only one restart stays scheduled.
			PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 1001, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
			// The alarm fires about one second later in wall-clock time, after finishAffinity has
			// closed this task's activities.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
			this.finishAffinity();
		}


	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Saving on every pause lets the next onCreate detect a change of site.
		settings.putInt("OD_BROWSE_SITE_ID", ODServiceManager.instance().getSiteId()).apply();

	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes an open drawer first, and only leaves the activity when the drawer is
		// already closed.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		int deviceWidth = getResources().getDisplayMetrics().widthPixels;
		int imageWidth = getResources().getDimensionPixelSize( R.dimen.category_asset_image_width);
		int marginWidth = getResources().getDimensionPixelSize( R.dimen.category_asset_image_spacing);
		// The column count starts as the number of image widths that fit the screen, then drops by
		// one when the gaps no longer fit. At 1080 px wide with 350 px images and 20 px spacing, 3
		// columns need 1050 px but only 1080 - (2 + 20*2) = 1038 px remain, so 2 are used. With
		// 300 px images, 900 fits in 1038 and 3 columns stay.
		int columnCount = deviceWidth / imageWidth;
		int totalMarginWidth = 2 + (marginWidth * (columnCount-1));

		// The columnCount > 1 guard stops a single column from being lowered to zero.
		if (columnCount>1 && deviceWidth-totalMarginWidth < columnCount * imageWidth) {
			columnCount--;
		}

		Log.d("ODLaunchActivity", "onStart: columns=" + columnCount + " deviceWidth="+deviceWidth + " imageWidth=" + imageWidth);

		ODCategoryFragment categories = ODCategoryFragment.newInstance(columnCount);
		// The fragment is replaced on every start, so returning to the activity rebuilds the
		// category list with a freshly computed column count.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.od_content_container, categories, "OD_FRAGMENT")
				.commit();
		
		// Enable activation only when the mode is neither open nor activate
		MobileDevices mobileDevicesPolicy = ODServiceManager.instance().getMobileDevicesPolicy();
		// Activation is enabled only when a policy exists and its mode is neither open nor
		// activate. With no policy, the entry is disabled.
		if (mobileDevicesPolicy!=null &&
			!mobileDevicesPolicy.getMode().equals("open") &&
			!mobileDevicesPolicy.getMode().equals("activate")) {
			setMenuEnabled(R.id.activation, true);
		} else {
			setMenuEnabled(R.id.activation, false);
		}
		// Both recently-added and recently-played entries are hidden each time the activity
		// starts. The null checks let menus without them pass.
		Menu navigationMenu = mNavView.getMenu();
		MenuItem item = navigationMenu.findItem(R.id.recently_added_menu);
		if (item != null) {
			item.setVisible(false);
		}
		item = navigationMenu.findItem(R.id.recently_played_menu);
		if (item != null) {
			item.setVisible(false);
		}

	}
	
	/**
	 * Does nothing when the menu has no item with that id.
	 */
	public void setMenuEnabled(@IdRes int id, boolean enable) {
		MenuItem item = mNavView.getMenu().findItem(id);
		
		if(item != null) {
			item.setEnabled(enable);
		}
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.nav_settings) {
			startActivity( new Intent(ODLaunchActivity.this, SettingsActivity.class));
		} else if (id == R.id.parental_controls) {
			ParentalControlActivity.launchActivity(this);
		} else if (id == R.id.activation) {
			ActivationActivity.launch(this);
		}
		

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		// Returning true marks the tapped entry as the selected drawer item. The drawer closes for
		// every entry, including ones with no action here.
		return true;
	}

	@Override
	public void onListFragmentInteraction(AppConfig item) {
		// Do nothing
	}

	@Override
	public void onItemSelected(AppConfig item) {

		if ( ODServiceManager.instance()!=null) {
			TransactionManager tm = ODServiceManager.instance().getTransactionManager();
			// A paywalled app opens the purchase dialog with no asset, which shows the plan
			// wording, and the app itself is not launched.
			if ( tm.isPayWallActive(this) && tm.isAppPaywalled(item.getAppId())) {
				PMSPurchaseDialog.newInstance().show(getSupportFragmentManager(), "PURCHASE");
				return;
			}
		}

		// Apps with the DTV player package open the in-app live TV screen. All others go to the
		// browse screen, launched from the application context.
		if(item.getPackageName().equals("com.amlogic.DTVPlayer")) { // Live Tv Feature
			startActivity( new Intent(ODLaunchActivity.this, LiveTvActivity.class));
		} else {
			ODBrowseActivity.launch(getApplicationContext(), item);
		}
	}
}
