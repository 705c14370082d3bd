/*
 * Shows a purchase notice as a dialog fragment in two forms. Given an asset, it shows the asset's
 * title, its cover art and the movie wording; without one, it hides both and shows the plan
 * wording. Either way the text names the service manager's location, and the single OK button only
 * dismisses the dialog. Views are looked up in onStart and filled in onResume, which runs after
 * it, and the width is fixed to the screen width less a margin on each side.
 */
package com.telvovia.ondemand;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.AssetImage;
import com.telvovia.util.CacheUtils;

import java.util.List;

// Dialog shown for PMS purchases, naming the location the charge goes to.
// We use Glide to cache the PMS purchase Image.

public class PMSPurchaseDialog extends DialogFragment {
    private TextView title;
    private TextView room;
    private ImageView coverArt;
    private Button   purchaseButton;

    /**
     * Stays null when the dialog is built with the no-argument factory, which selects the plan
     * form.
     */
    private Asset	 asset = null;

    ODServiceManager odService;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PMSPurchaseDialog.
     */
    public static PMSPurchaseDialog newInstance(Asset asset) {
        PMSPurchaseDialog fragment = new PMSPurchaseDialog();
        Bundle args = new Bundle();
        // The asset travels in the arguments bundle, so onCreate can read it back even when the
        // system recreates the fragment.
        args.putSerializable("ASSET", asset);
        fragment.setArguments(args);

        return fragment;
    }

    public static PMSPurchaseDialog newInstance() {
        PMSPurchaseDialog fragment = new PMSPurchaseDialog();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE removes the dialog's title bar, and theme 0 keeps the default dialog
        // theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (getArguments() != null) {
            asset = (Asset) getArguments().getSerializable("ASSET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pmspurchase_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Size the container to the screen width minus the edge margins
        ViewGroup container = (ConstraintLayout) view.findViewById(R.id.dialog_container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)container.getLayoutParams();
        // The width is the full screen width from the system resources less the edge margin on
        // each side, so a 1080 px screen with a 24 px margin gives 1032 px. The cast needs the
        // container's parent to be a FrameLayout.
        params.width = Resources.getSystem().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.dialog_edge_margin)*2;
        container.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are found here rather than in onViewCreated. onResume relies on this lookup, and
        // onStart always runs before it.
        if (getView() != null) {
            title = (TextView) getView().findViewById(R.id.titleText);
            room = (TextView) getView().findViewById(R.id.billedToAddress);
            coverArt = (ImageView) getView().findViewById(R.id.coverArt);
            purchaseButton = (Button) getView().findViewById(R.id.purchaseButton);
        }
        odService = ODServiceManager.instance();
    }

    @Override
    public void onResume() {
        super.onResume();

        String roomString = odService.getLocation();
        // A null or empty location falls back to the literal "your room", which is inserted into
        // the string resource.
        if(roomString==null || roomString.isEmpty()) {
            roomString = "your room";
        }

        // The only button just dismisses the dialog; nothing else happens on click.
        purchaseButton.setText(getString(R.string.ok));
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        if (asset != null) {
            title.setText(asset.getTitle());
            room.setText(String.format(getString(R.string.pms_purchase_movie), roomString));

            loadImage(asset.getCoverImages());
        } else {
            coverArt.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            room.setText(String.format(getString(R.string.pms_purchase_plan), roomString));
        }
        
    }

    private void loadImage(List<AssetImage> coverImages) {

        // The cover view's current width selects the image. Its URI passes through
        // CacheUtils.cacheUrl before Glide loads it, and the gallery icon is shown if loading
        // fails.
        String uri = AssetImage.findBestImageForWidth(
        		coverArt.getWidth(),
                coverImages).getUri();
        Glide
                .with(getActivity())
                .load(CacheUtils.cacheUrl(uri))
                .error(R.drawable.ic_menu_gallery)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(coverArt);

    }
}
