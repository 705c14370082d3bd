/*
 * Collects a 4-character activation code, sends it through ODServiceManager, and waits for a
 * DeviceActivationUpdate on the bus. Views are found and wired in onStart, once the policy is
 * available, and the policy's active duration fills the instruction text. While a request is
 * pending, the entry, the button and the progress bar show a busy state. On success the expiry and
 * site are stored through ActivationHelper, the launch screen opens and the host activity
 * finishes. A 404 or any other failure shows a dialog and leaves the code open for editing.
 */
package com.telvovia.ondemand.activation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.MobileDevices;
import com.telvovia.api.event.DeviceActivationUpdate;
import com.telvovia.ondemand.ODLaunchActivity;
import com.telvovia.ondemand.R;
import com.telvovia.ondemand.util.TextUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivationFragment extends Fragment {
	/**
	 * Default process-wide bus on which activation results arrive.
	 */
	EventBus mBus = EventBus.getDefault();
	private ProgressBar mBusyBar;
	private Button mActivateButton;
	private EditText mPinEntry;

	public static ActivationFragment newInstance() {
		ActivationFragment f = new ActivationFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_activation_getcode, container, false);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// getView is non-null here because onCreateView always returns the inflated root.
		TextView instructionText = getView().findViewById(R.id.instructions6);
		String instructionsTemplate = getString(R.string.activation_instructions_6);
		MobileDevices mobileDevicesPolicy = ODServiceManager.instance().getMobileDevicesPolicy();
		// With no policy, the method stops here, so the instruction text, listeners and the
		// mActivateButton, mPinEntry and mBusyBar fields are left as they were.
		if (mobileDevicesPolicy == null) return;

		String duration = mobileDevicesPolicy.getActiveDuration();
		if (duration == null) {
			// ISO-8601 period of one day, used when the policy gives no duration.
			duration = "P1D";
		}

		Log.d("ActivationFragment", "onStart: ActiveDuration = " + duration);
		// TextUtils turns the period string into the text that fills the template's format
		// argument.
		String periodString = TextUtils.getPeriodString(duration);

		instructionText.setText(String.format(Locale.getDefault(), instructionsTemplate, periodString));

		mActivateButton = getView().findViewById(R.id.activateButton);

		mPinEntry = getView().findViewById(R.id.pinEntryEditText);

		mPinEntry.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button is enabled only at exactly four characters: 3 disables it, 4 enables
				// it and 5 disables it again.
				mActivateButton.setEnabled(s.length() == 4);
			}
		});

		mPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Fewer than four characters marks the field and consumes the action. Four or
				// more, for example five, still calls doActivate, and returning false lets the
				// editor's default handling run.
				if (mPinEntry.getText().length() < 4) {
					mPinEntry.setError("Pin must be 4 characters");
					return true;
				} else {
					doActivate(mPinEntry.getText().toString());
				}
				return false;
			}
		});

		mActivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doActivate(mPinEntry.getText().toString());
			}
		});

		// Sets the initial button state for any text already in the field, which the watcher has
		// not yet seen.
		mActivateButton.setEnabled(mPinEntry.getText().length() == 4);
		// doActivate and handleActivationResponse use this bar, so it must be assigned before
		// either runs.
		mBusyBar = getView().findViewById(R.id.activationProgress);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered from the first resume until the fragment is destroyed, so an activation
		// update posted while the screen is away still ends the busy state.
		if (!mBus.isRegistered(this)) {
			mBus.register(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBus.isRegistered(this)) {
			mBus.unregister(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void doActivate(final String activationId) {
		// Input stays disabled until handleActivationResponse re-enables it.
		mActivateButton.setEnabled(false);
		mBusyBar.setVisibility(View.VISIBLE);
		mPinEntry.setEnabled(false);
		// The result is not returned here; it arrives later as a DeviceActivationUpdate on the
		// bus.
		ODServiceManager.instance().requestDeviceActivation(getActivity(), activationId);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleActivationResponse(DeviceActivationUpdate update) {
		// The busy state is cleared for every outcome before the result is inspected.
		mBusyBar.setVisibility(View.INVISIBLE);
		mActivateButton.setEnabled(true);
		mPinEntry.setEnabled(true);
		if (update.isSuccessful()) {
			// The expiry string is stored with the current site, and ActivationHelper.isActivated
			// later parses it as an ISO date-time and compares the site.
			ActivationHelper.activate(getActivity(), update.getExpiry(), ODServiceManager.instance().getSiteId());
			ODLaunchActivity.launch(getActivity());
			getActivity().finish();
		} else if (update.getCode() == 404) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Activation Code Unrecognised")
					.setMessage("That activation code was not recognised.\nPlease check and re-enter.")
					.setCancelable(false)
					.setPositiveButton(R.string.try_again_prompt, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Reopens the soft keyboard on the entry field, whose text is kept, so
							// the code can be corrected.
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(mPinEntry, 0);
						}
					})
					.create()
					.show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.activation_failed_title)
					.setMessage(R.string.activation_failed_error)
					.setCancelable(false)
					.setPositiveButton(R.string.try_again_prompt, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(mPinEntry, 0);
						}
					})
					.create()
					.show();
		}
	}
}
