/*
 * Shows a single-choice list of six classification ratings and hands the chosen string to the
 * hosting activity. The host must implement Callbacks; onAttach stores it, onCreateDialog builds
 * an AlertDialog backed by RatingsAdapter, and a tap looks up the adapter's string at the tapped
 * position and passes it to classificationSelected.
 */
package com.telvovia.ondemand.parentalcontrols;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.telvovia.ondemand.R;

public class ClassificationRatingDialog extends AppCompatDialogFragment {

    private RatingsAdapter mAdapter;

    private Callbacks mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Callbacks fails at attach time, so the click handler can
        // call mListener without checking for null.
        if (activity instanceof Callbacks) {
            mListener = (Callbacks) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement Callbacks");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new RatingsAdapter(getActivity(), R.layout.parental_controls_dialog_cell);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.classification_dialog_title)
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("ClassificationDlg", "onClick: " + which);
                        // which is the tapped row index into the adapter, so which 1 yields "PG"
                        // and which 5 yields "X".
                        mListener.classificationSelected(mAdapter.getItem(which));
                    }
                })
                .create();
    }

    class RatingsAdapter extends ArrayAdapter<String> {

        public RatingsAdapter(Context context, int resource) {
            super(context, resource);
            // This array sets the order shown, and "X", the last entry, is drawn as the allow-all
            // row in getView.
            String[] ratings = new String[]{"G", "PG", "M", "MA", "R", "X"};
            addAll(ratings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates the cell layout only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.parental_controls_dialog_cell, parent, false);
            }
            TextView titleView = (TextView) convertView.findViewById(R.id.rating_title);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.classification_icon);
            String rating = getItem(position);
            if (rating.equals("X")) {
                titleView.setText(R.string.parental_control_allow_all);
                // INVISIBLE rather than GONE keeps the icon's space, so this row keeps the same
                // layout as the rated rows.
                iconView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setText(rating);
                iconView.setImageResource(ParentalControlsUtils.getIconResourceForRating(rating));
                iconView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    interface Callbacks {
        void classificationSelected(String rating);
    }

}
