/*
 * Runs the app's two screens as a user would and writes what they show to standard output. It
 * asserts nothing, so it fails only on an exception, such as a tap on a row that is not there.
 */
package ru.almetor.qfeedback;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, Android's, played by Robolectric: starts the app at its launcher screen and
 * prints what it shows. Run on demand (README); plain `mvn test` leaves it out. -Daddress and
 * -Dport are typed in before Continue; -Dtap=3,0 taps those rows in turn, -Dcomment is sent where
 * an answer asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        final AIndex index = Robolectric.setupActivity(AIndex.class);
        // Run with a fresh application and empty preferences, so these are the screen's defaults,
        // each labelled by its hint.
        for (int id : new int[]{R.id.editTextAddress, R.id.editTextPort, R.id.editTextUserId, R.id.editTextColor}) {
            final EditText field = (EditText) index.findViewById(id);
            System.out.println(field.getHint() + ": " + field.getText());
        }
        if (System.getProperty("address") == null) {
            return;
        }
        ((EditText) index.findViewById(R.id.editTextAddress)).setText(System.getProperty("address"));
        ((EditText) index.findViewById(R.id.editTextPort)).setText(System.getProperty("port"));
        // Without -Dport the field is set to null, which a TextView shows as empty, so Continue is
        // expected to end in the no-data toast, as AIndexTest checks.
        index.findViewById(R.id.buttonContinue).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        // Nothing started means the connection failed, and the toast says why.
        if (next == null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        final ActivityController<AFeedback> feedback = Robolectric.buildActivity(AFeedback.class, next).setup();
        show(feedback.get());
        // With no -Dtap the split gives one empty string, and empty items such as the middle of
        // "3,,0" are skipped below.
        for (String row : System.getProperty("tap", "").split(",")) {
            if (row.isEmpty()) {
                continue;
            }
            System.out.println("> tap row " + row);
            // The row must be one that the last show() laid out; a larger number gets null from
            // getChildAt, and a non-number throws NumberFormatException.
            feedback.get().lvMain.getChildAt(Integer.parseInt(row)).performClick();
            // The latest dialog may be left from an earlier tap, hence the isShowing check.
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
                ((EditText) shadowOf(dialog).getView()).setText(System.getProperty("comment", ""));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                // Cleared so the next tap does not print the same toast again.
                ShadowToast.reset();
            }
            // A started intent means the screen restarted itself, as after an answer.
            if ((next = shadowOf(feedback.get()).getNextStartedActivity()) != null) {
                // singleTop: Android pauses the screen, hands it the intent and resumes it.
                feedback.pause().newIntent(next).resume();
            }
            show(feedback.get());
        }
    }

    private static void show(AFeedback screen) {
        System.out.println("Feedback screen: " + shadowOf(screen.wv).getLastLoadDataWithBaseURL().data);
        // Lays out the rows so getChildCount and getChildAt see them.
        shadowOf(screen.lvMain).populateItems();
        for (int i = 0; i < screen.lvMain.getChildCount(); i++) {
            final View row = screen.lvMain.getChildAt(i);
            // A row counts as a group when its icon came from R.drawable.group, the same test
            // FeedbackTest uses; every other row is printed as an answer.
            final int icon = shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
            System.out.println("  row " + i + " [" + (icon == R.drawable.group ? "group" : "answer") + "] "
                    + shadowOf((WebView) row.findViewById(R.id.wvCaption)).getLastLoadDataWithBaseURL().data);
        }
        System.out.println("  Back " + (screen.findViewById(R.id.btnBack).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
