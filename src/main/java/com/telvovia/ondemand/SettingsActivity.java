package com.telvovia.ondemand;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.telvovia.api.ODServiceManager;

/**
 * Settings, opened from the home drawer. The app has no user settings of its own (parental
 * controls and activation have their own screens), so this shows what the device is set up with:
 * the site, the room and the app version.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ODServiceManager manager = ODServiceManager.instance();
        ((TextView) findViewById(R.id.settings_site)).setText(manager.getSiteName());
        ((TextView) findViewById(R.id.settings_location)).setText(manager.getLocation());

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
        }
        ((TextView) findViewById(R.id.settings_version)).setText(version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
