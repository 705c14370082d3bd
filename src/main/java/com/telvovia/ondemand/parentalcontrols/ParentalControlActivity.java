/*
 * Screen for turning parental controls on or off and choosing the maximum rating, with every
 * change gated behind a PIN. Both click handlers wrap their change in a Runnable and either post
 * it at once, when the PIN was already entered since onStart, or park it in mPinProtectedRunnable
 * and open a PIN dialog. PinEntryDialogFragment reports back through pinEntered and
 * pinEntryCancelled, which run or drop the parked Runnable. All stored state goes through
 * ParentalControlsUtils, and updateControls redraws the views from it.
 */
package com.telvovia.ondemand.parentalcontrols;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.telvovia.ondemand.R;
import com.telvovia.util.RatingsUtils;

public class ParentalControlActivity extends AppCompatActivity implements ClassificationRatingDialog.Callbacks,
    PinEntryDialogFragment.Callbacks {

    private SwitchCompat mOnOffSwitch;
    private TextView mOnOffSwitchLabel;

    private View mClassificationContainer;
    private ImageView mClassificationIcon;
    private TextView mClassificationDescription;

    /**
     * Set once any protected change runs; onBackPressed then reports RESULT_OK to the caller.
     */
    private boolean mDirtyBit;

    /**
     * True once the PIN was entered or created since onStart; cancelling a PIN dialog resets it.
     */
    private boolean mPinEntered;
    private boolean mAwaitingPinConfirmation;
    private Runnable mPinProtectedRunnable;

    private Handler mProtectedRunnableHandler;

    public static void launchActivity(Activity activity) {
        Intent intent = new Intent(activity, ParentalControlActivity.class);
        // The caller gets request code 1001 back, with RESULT_OK only if a change was made before
        // the user pressed back.
        activity.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_control);
        mProtectedRunnableHandler = new Handler();

        mDirtyBit = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        mOnOffSwitch = (SwitchCompat) findViewById(R.id.parental_control_switch);
        mOnOffSwitchLabel = (TextView) findViewById(R.id.parental_controls_text);

        mClassificationDescription = (TextView) findViewById(R.id.parental_control_rating_subheading);
        mClassificationIcon = (ImageView) findViewById(R.id.parental_controls_classification_image);
        mClassificationContainer =  findViewById(R.id.parental_controls_classification_container);

        // Clearing this here means every return to the screen asks for the PIN again before the
        // next change.
        mPinEntered = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateControls();
    }

    private void updateControls() {
        if (ParentalControlsUtils.areControlsEnabled(this)) {
            mOnOffSwitch.setChecked(true);
            mOnOffSwitchLabel.setText(R.string.on);
            mClassificationContainer.setVisibility(View.VISIBLE);

            updateClassificationRow();
        } else {
            mOnOffSwitch.setChecked(false);
            mOnOffSwitchLabel.setText(R.string.off);
            mClassificationContainer.setVisibility(View.GONE);
        }
    }

    private void updateClassificationRow() {
        String rating = ParentalControlsUtils.getRating(this);
        // An unset rating reads as "" and "X" means allow all; both show the no-restriction text,
        // which also keeps "" away from getIconResourceForRating, which throws for it.
        if (rating.isEmpty() || rating == null || rating.equals("X")) {
            mClassificationIcon.setImageResource(0);
            mClassificationDescription.setText(R.string.parental_control_no_restriction);
        } else {
            mClassificationIcon.setImageResource(ParentalControlsUtils.getIconResourceForRating(rating));
            mClassificationDescription.setText(String.format(getString(R.string.parental_control_rating_subheading),
                RatingsUtils.getDisplayString(rating)));
        }
    }

    public void onEnabledClicked(View sender) {
        Log.d("ParentalControlActivity", "onEnabledClicked: ");
        // Captured at click time; the Runnable stores its negation, and updateControls then sets
        // the switch from the stored value.
        final boolean isChecked = mOnOffSwitch.isChecked();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ParentalControlsUtils.setControlsEnabled(ParentalControlActivity.this, !isChecked);

                //Implicitly disable PIN
                if (!ParentalControlsUtils.areControlsEnabled(ParentalControlActivity.this)) {
                    ParentalControlsUtils.clearPin(ParentalControlActivity.this);
                    mPinEntered = false;
                }

                updateControls();
                mDirtyBit = true;
            }
        };

        if (mPinEntered) {
            mProtectedRunnableHandler.post(r);
        } else {
            if (ParentalControlsUtils.isPinSet(this)) {
                checkPin(r);
            } else {
                createPin(r);
            }
        }
    }

    public void onClassificationRowClicked(View sender) {
        Log.d("ParentalControlActivity", "onClassificationRowClicked: ");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                new ClassificationRatingDialog()
                    .show(getSupportFragmentManager(), "CLASSIFICATION_DIALOG");

                // Marked when the dialog opens, before any rating is picked, so even a dismissed
                // dialog makes the result RESULT_OK.
                mDirtyBit = true;
            }
        };

        if (mPinEntered) {
            mProtectedRunnableHandler.post(r);
        } else {
            if (ParentalControlsUtils.isPinSet(this)) {
                checkPin(r);
            } else {
                createPin(r);
            }
        }
    }

    private void createPin(Runnable protectedRunnable) {
        Log.d("ParentalControlActivity", "createPin: ");
        mPinProtectedRunnable = protectedRunnable;
        PinEntryDialogFragment.createInitial(R.string.create_pin_dialog_title, R.string.create_pin_message)
            .show(getSupportFragmentManager(), "CREATE_PIN");
    }

    private void checkPin(Runnable protectedRunnable) {
        Log.d("ParentalControlActivity", "checkPin: ");
        mPinProtectedRunnable = protectedRunnable;
        // The checker compares against the stored PIN itself and calls pinEntered only on a match.
        PinEntryDialogFragment.createChecker(R.string.pin_enter_title, R.string.pin_enter_message, R.string.pin_confirm_error,
            ParentalControlsUtils.getPin(this))
            .show(getSupportFragmentManager(), "ENTER_PIN");
    }

    @Override
    public void classificationSelected(String rating) {
        ParentalControlsUtils.setRating(this, rating);
        updateControls();
    }

    @Override
    public void pinEntered(String pin) {
        //If they have entered a pin that we can find
        if (ParentalControlsUtils.isPinSet(this)) {
            // A stored PIN means this came from the checker, which already matched it, so the
            // value is not compared again here.
            Log.d("ParentalControlActivity", "pinEntered: Success");
            mPinEntered = true;
            if (mPinProtectedRunnable != null) {
                // Posting defers the change until this callback returns and the PIN dialog has
                // called its own dismiss.
                mProtectedRunnableHandler.post(mPinProtectedRunnable);
                //Reset the pin protected runnable
                mPinProtectedRunnable = null;
            }
        } else if (mAwaitingPinConfirmation) {
            // Second pass of creation: the confirm dialog only reports a PIN that matched the
            // first entry, so it is stored as given.
            ParentalControlsUtils.setPin(this, pin);
            mAwaitingPinConfirmation = false;
            mPinEntered = true;
            //If they're creating a pin on the first run-through
            if (mPinProtectedRunnable != null) {
                mProtectedRunnableHandler.post(mPinProtectedRunnable);
            }
        } else {
            // First pass of creation: the typed value becomes the expected PIN of a confirm
            // dialog, e.g. typing 1234 opens a checker that only accepts 1234.
            mAwaitingPinConfirmation = true;

            PinEntryDialogFragment.createChecker(R.string.pin_confirm_title, R.string.pin_confirm_message,
                R.string.pin_confirm_error, pin)
            .show(getSupportFragmentManager(), "CONFIRM_PIN");
        }
    }

    @Override
    public void pinEntryCancelled() {
        Log.d("ParentalControlActivity", "pinEntryCancelled: ");
        // Any cancel, whether from the first, confirm or check dialog, drops the pending change
        // and restarts creation from the first entry.
        mPinProtectedRunnable = null;
        mAwaitingPinConfirmation = false;
        mPinEntered = false;
    }

    @Override
    public void onBackPressed() {
        if (mDirtyBit) {
            setResult(RESULT_OK, null);
        }
        super.onBackPressed();
    }
}
