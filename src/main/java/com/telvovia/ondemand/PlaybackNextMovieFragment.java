/*
 * Shows the next-episode dialog from three arguments that launchDialog stores in the fragment's
 * Bundle, which the framework keeps when it recreates the fragment. Play and Cancel each dismiss
 * the dialog and then call the hosting PlaybackActivity. onCancel covers Back and taps outside the
 * dialog. The casts mean the dialog must be hosted by PlaybackActivity.
 */
package com.telvovia.ondemand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.telvovia.api.data.AssetImage;
import com.telvovia.util.CacheUtils;

/**
 * Offered at the end of an episode of a play list: the next episode's series, title and cover,
 * with Play (PlaybackActivity.playNextMovie) and Cancel (PlaybackActivity.cancelNextMovie, which
 * closes the player). Dismissing the dialog counts as Cancel.
 */
public class PlaybackNextMovieFragment extends DialogFragment {

    private static final String SERIES_NAME = "SERIES_NAME";
    private static final String TITLE = "TITLE";
    private static final String COVER = "COVER";

    public static PlaybackNextMovieFragment launchDialog(String seriesName, String title, AssetImage cover) {
        PlaybackNextMovieFragment fragment = new PlaybackNextMovieFragment();
        Bundle args = new Bundle();
        args.putString(SERIES_NAME, seriesName);
        args.putString(TITLE, title);
        // Stored as a Serializable and cast back to AssetImage when the view is built.
        args.putSerializable(COVER, cover);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_next_movie, container, false);
        // Sets the title on the dialog window, which exists because this fragment is shown as a
        // dialog.
        getDialog().setTitle(R.string.next_movie_title);

        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.next_movie_series)).setText(args.getString(SERIES_NAME));
        ((TextView) view.findViewById(R.id.next_movie_name)).setText(args.getString(TITLE));
        AssetImage cover = (AssetImage) args.getSerializable(COVER);
        // With no cover argument, no load is started and the image view keeps its layout default.
        if (cover != null) {
            Glide.with(this)
                    .load(CacheUtils.cacheUrl(cover.getUri()))
                    .error(R.drawable.ic_menu_gallery)
                    .into((ImageView) view.findViewById(R.id.next_movie_cover));
        }

        view.findViewById(R.id.next_movie_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is read before dismiss, while the fragment is still attached.
                PlaybackActivity activity = (PlaybackActivity) getActivity();
                // dismiss does not trigger onCancel, so Play leads only to playNextMovie and never
                // also to cancelNextMovie.
                dismiss();
                if (activity != null) {
                    activity.playNextMovie();
                }
            }
        });
        view.findViewById(R.id.next_movie_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackActivity activity = (PlaybackActivity) getActivity();
                dismiss();
                if (activity != null) {
                    activity.cancelNextMovie();
                }
            }
        });
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back or a tap outside the dialog lands here and is treated the same as the Cancel
        // button.
        super.onCancel(dialog);
        PlaybackActivity activity = (PlaybackActivity) getActivity();
        if (activity != null) {
            activity.cancelNextMovie();
        }
    }
}
