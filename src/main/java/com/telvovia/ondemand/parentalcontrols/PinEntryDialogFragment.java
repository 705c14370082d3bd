/*
 * Dialog that collects a PIN in one of two modes chosen by its arguments: createInitial accepts
 * any text, while createChecker also carries an expected PIN and an error string and accepts only
 * a matching entry. onStart picks the mode by whether a "PIN" argument exists and installs the
 * positive-button handler, which reports the entry to the host through pinEntered and then
 * dismisses. Cancel, back or an outside touch reach the host through pinEntryCancelled.
 */
package com.telvovia.ondemand.parentalcontrols;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.telvovia.ondemand.R;

public class PinEntryDialogFragment extends AppCompatDialogFragment {
    private Callbacks mListener;

    private String mPin;
    /**
     * True when the arguments carry a "PIN" key; set in onStart.
     */
    private boolean mCheckPin;

    DialogInterface.OnClickListener mCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mListener.pinEntryCancelled();
        }
    };

    View.OnClickListener mPositiveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText pinEntry = (EditText) getDialog().findViewById(R.id.pinEntry);
            if (!mCheckPin) {
                mListener.pinEntered(pinEntry.getText().toString());
                PinEntryDialogFragment.this.dismiss();
            } else {
                // A mismatch keeps the dialog open and shows the error string on the field,
                // without calling pinEntered.
                if (mPin.equals(pinEntry.getText().toString())) {
                    mListener.pinEntered(pinEntry.getText().toString());
                    PinEntryDialogFragment.this.dismiss();
                } else {
                    if (getArguments() != null) {
                        pinEntry.setError(getString(getArguments().getInt("ERROR")));
                    }
                }
            }
        }
    };

    public static PinEntryDialogFragment createInitial(@StringRes int title, @StringRes int message) {
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putInt("MESSAGE", message);

        PinEntryDialogFragment frag = new PinEntryDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    public static PinEntryDialogFragment createChecker(@StringRes int title, @StringRes int message,
                                                       @StringRes int error, String pin) {
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putInt("MESSAGE", message);
        args.putString("PIN", pin);
        args.putInt("ERROR", error);

        PinEntryDialogFragment frag = new PinEntryDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("TITLE");
        int message = getArguments().getInt("MESSAGE");

        return new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setView(R.layout.pin_entry_view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, mCancel)
            .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so its button and content views exist for
        // the lookups below.
        mCheckPin = getArguments().containsKey("PIN");
        if (mCheckPin) {
            mPin = getArguments().getString("PIN");
        }

        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(mPositiveOnClick);
        EditText view = (EditText) ((AlertDialog) getDialog()).findViewById(R.id.pinEntry);
        if (view != null) {
            view.requestFocus();
        }
        if (getDialog().getWindow() != null) {
            // Forces the soft keyboard open so the focused PIN field can be typed into at once.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Back or a touch outside the dialog cancels it; the host drops its pending state as for the
     * negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.pinEntryCancelled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Callbacks fails here with ClassCastException.
        mListener = (Callbacks) context;
    }

    interface Callbacks {
        void pinEntered(String pin);

        void pinEntryCancelled();
    }
}
