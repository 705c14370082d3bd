/*
 * Hosts the activation flow as fragment panes chosen by currentPane, where only pane 0, an
 * ActivationFragment, is defined. The pane index is saved under "PANE_NUM" and restored on
 * recreation. The pane is placed in onStart, so every start re-commits it into
 * activation_container.
 */
package com.telvovia.ondemand.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telvovia.ondemand.R;

public class ActivationActivity extends AppCompatActivity {

	/**
	 * Index of the pane to show; stays 0 unless restored from saved state.
	 */
	int currentPane = 0;
	Toolbar mToolbar;

	static public void launch(Context context) {
		Intent intent = new Intent(context, ActivationActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activation);

		if (savedInstanceState != null) {
			// The default of 0 applies if the key is missing from the bundle.
			currentPane = savedInstanceState.getInt("PANE_NUM", 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Fragment pane = null;
		switch (currentPane) {
			case 0:
				// For pane 0 the tag is "FRAGMENT_0"; looking it up first reuses a fragment the
				// manager restored instead of stacking a new one.
				String frag_tag = "FRAGMENT_" + currentPane;
				pane = getSupportFragmentManager().findFragmentByTag(frag_tag);

				if (pane == null) {
					pane = ActivationFragment.newInstance();
				}

				getSupportFragmentManager().beginTransaction().replace(R.id.activation_container, pane, frag_tag).commit();
				break;
		}

		// Title is set on each start, after the pane is in place.
		mToolbar = findViewById(R.id.activationToolbar);
		mToolbar.setTitle(R.string.welcome_title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PANE_NUM", currentPane);
	}
}
