package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvovia.ondemand.parentalcontrols.ParentalControlActivity;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parental controls: the PIN that guards them, the rating, and the lists it filters. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlsTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private Screens screens;

    private AlertDialog dialog(ParentalControlActivity screen, String tag) {
        screens.until(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null, "the dialog " + tag);
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types a PIN into the dialog and presses OK; returns the error it shows, if any. */
    private CharSequence pin(ParentalControlActivity screen, String tag, String pin) {
        AlertDialog dialog = dialog(screen, tag);
        EditText entry = dialog.findViewById(R.id.pinEntry);
        entry.setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.until(() -> true, "");
        return entry.getError();
    }

    @Test
    public void pinRatingAndFilteredLists() {
        rule.registerApp("dev-101");
        screens = new Screens(rule.events());
        ParentalControlActivity controls = screens.launch(ParentalControlActivity.class);
        screens.expect(controls, "Parental Controls", "Off", "Parental Controls");
        View onOffRow = (View) controls.findViewById(R.id.parental_control_switch).getParent();

        // switching on asks for a new PIN, twice; Back on the second dialog starts over
        onOffRow.performClick();
        pin(controls, "CREATE_PIN", "5678");
        dialog(controls, "CONFIRM_PIN").cancel();
        screens.until(() -> controls.getSupportFragmentManager().findFragmentByTag("CONFIRM_PIN") == null, "the dialog to close");
        onOffRow.performClick();
        pin(controls, "CREATE_PIN", "1234");
        assertEquals(controls.getString(R.string.pin_confirm_error), pin(controls, "CONFIRM_PIN", "9999").toString());
        pin(controls, "CONFIRM_PIN", "1234");
        screens.expect(controls, "Parental Controls", "On", "No restriction: all content is shown", "Parental Controls");

        // the rating: PG
        controls.findViewById(R.id.parental_controls_classification_container).performClick();
        ListView ratings = dialog(controls, "CLASSIFICATION_DIALOG").getListView();
        ratings.performItemClick(ratings.getAdapter().getView(1, null, ratings), 1, 1);
        screens.expect(controls, "Parental Controls", "On", "Only content rated PG or lower is shown", "Parental Controls");

        // back on the screen later, the PIN is asked for again and must match
        screens.top().pause().stop().restart().resume();
        controls.findViewById(R.id.parental_controls_classification_container).performClick();
        assertEquals(controls.getString(R.string.pin_confirm_error), pin(controls, "ENTER_PIN", "0000").toString());
        pin(controls, "ENTER_PIN", "1234");
        dialog(controls, "CLASSIFICATION_DIALOG").dismiss();

        // lists show only what the rating allows
        AssetGridActivity.launchSearchWithCategoryId(controls, 2, "Drama", "on_demand");
        screens.expect(screens.follow(), "[Navigate up]", "Drama", "Quiet Harbour");
    }
}
