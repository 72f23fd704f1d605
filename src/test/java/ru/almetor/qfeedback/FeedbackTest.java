/*
 * Tests the feedback screen against the sample tree that QueueServer serves: a root question with
 * four rows, the last of them a group of two. It covers answers that are shown, sent and logged by
 * the server, the comment dialog, Back, the idle timer and the trial notice. Each test reaches the
 * screen through AIndexTest.fill and Continue. After an answer, Back or a timeout, the screen is
 * expected to start itself again, and returned() delivers that intent. The server's log is static
 * and keeps lines from earlier tests, so checks compare only its last line or a copy taken first.
 */
package ru.almetor.qfeedback;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feedback screen as the app reaches it: settings, Continue, the stand-in server on loopback.
 * The trial test runs last, since the count it raises lives on in the one ResponseList.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedbackTest {

    /**
     * Kept as a controller, not just the activity, so returned() can pause it, deliver an intent
     * and resume the same instance.
     */
    private ActivityController<AFeedback> feedback;

    @Before
    public void open() throws Exception {
        // Runs before every test, so each one starts at the root with port and colour saved; the
        // intent that AIndex started is handed to buildActivity so AFeedback gets its extras.
        final AIndex index = AIndexTest.fill(QueueServer.port(), "#336699");
        index.findViewById(R.id.buttonContinue).performClick();
        feedback = Robolectric.buildActivity(AFeedback.class, shadowOf(index).getNextStartedActivity()).setup();
    }

    private View row(int i) {
        // Lays out the list's rows so getChildAt finds them; this is redone on each call because
        // the rows change after clicks.
        shadowOf(feedback.get().lvMain).populateItems();
        return feedback.get().lvMain.getChildAt(i);
    }

    private static String caption(View row) {
        return shadowOf((WebView) row.findViewById(R.id.wvCaption)).getLastLoadDataWithBaseURL().data;
    }

    // Hands the screen the intent that it started for itself, as Android does for a singleTop one.
    private void returned() {
        // Fails with a NullPointerException if the screen started nothing; afterwards the root's
        // four rows and a hidden Back are expected.
        final Intent next = shadowOf(feedback.get()).getNextStartedActivity();
        assertEquals(AFeedback.class.getName(), next.getComponent().getClassName());
        feedback.pause().newIntent(next).resume();
        assertEquals(4, feedback.get().lvMain.getCount());
        assertEquals(View.INVISIBLE, feedback.get().findViewById(R.id.btnBack).getVisibility());
    }

    // The idle timer's thread, once it is sleeping, or null once it is not.
    private static Thread idleTimer(boolean sleeping) throws InterruptedException {
        // Looks up to 200 times, 10 ms apart (about 2 s), for a thread whose stack holds the frame
        // named below.
        for (int i = 0; i < 200; i++) {
            Thread found = null;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (Arrays.toString(e.getValue()).contains("RespAdapter$Closer.doInBackground")) {
                    found = e.getKey();
                }
            }
            // The wanted state is reached when the thread's presence matches sleeping, e.g.
            // sleeping false with no such thread returns null.
            if ((found != null) == sleeping) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(sleeping ? "no idle timer" : "the idle timer runs on");
    }

    // Ends the idle timer's sleep at once, as if 45 s had passed, and lets its result arrive.
    private static void idleTimeOut() throws InterruptedException {
        // idleTimer(true) first waits for the thread to appear, so the interrupt cannot come
        // before the timer starts.
        idleTimer(true).interrupt();
        timerEnded();
    }

    private static void timerEnded() throws InterruptedException {
        // Waits until the timer's thread is gone, sleeps so its result can be posted, then runs
        // the main looper so the result takes effect.
        idleTimer(false);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerDialog(String comment, int button) {
        // The latest dialog's own view must be an EditText; idling after the click runs what the
        // click posted.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(comment);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertSent(String answer) {
        // Checks only the last line, with its newline; the text follows QueueServerStandIn's line,
        // where the caption and comment print as JSON strings in quotes.
        assertTrue(QueueServer.log().endsWith("answer: " + answer + "\n"));
    }

    @Test
    public void answerIsShownSentCountedAndReturnsToRoot() {
        // Read first, since the count is not reset between tests.
        final int trial = ResponseList.getInstance().getTrial();
        // Row 0 is an answer with id 2 that asks for no comment, so it is sent at once with an
        // empty comment.
        row(0).performClick();
        assertEquals("Excellent", ShadowToast.getTextOfLatestToast());
        assertSent("item 2 \"Excellent\", user 7, comment \"\"");
        assertEquals(trial + 1, ResponseList.getInstance().getTrial());
        returned();
    }

    @Test
    public void backStopsIdleTimerAndReturnsToRoot() throws InterruptedException {
        // Opening the group starts the idle timer; Back is expected to end it without any
        // interrupt, which timerEnded() then waits for.
        row(3).performClick();
        idleTimer(true);
        feedback.get().findViewById(R.id.btnBack).performClick();
        timerEnded();
        returned();
    }

    @Test
    public void commentIsSentOrCancelled() {
        // Row 2, item 4, asks for a comment: OK sends the typed text, while Cancel still sends the
        // answer, only with an empty comment.
        row(2).performClick();
        assertEquals("Please tell us what went wrong", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerDialog("slow queue", AlertDialog.BUTTON_POSITIVE);
        assertSent("item 4 \"Poor\", user 7, comment \"slow queue\"");
        returned();

        row(2).performClick();
        answerDialog("never mind", AlertDialog.BUTTON_NEGATIVE);
        assertSent("item 4 \"Poor\", user 7, comment \"\"");
        returned();
    }

    @Test
    public void feedbackScreenShowsRootQuestionAndAnswers() {
        final AFeedback screen = feedback.get();
        assertEquals("<h2>How were you served today?</h2>", shadowOf(screen.wv).getLastLoadDataWithBaseURL().data);
        assertEquals(4, screen.lvMain.getCount());
        assertEquals("Excellent", caption(row(0)));
        for (int i = 0; i < 4; i++) {
            final ImageView icon = row(i).findViewById(R.id.img);
            assertEquals(i == 3 ? R.drawable.group : R.drawable.select, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The colour saved as "336699" is expected as a fully opaque colour, 0xFF336699.
        assertEquals(0xFF336699, ((ColorDrawable) screen.layout.getBackground()).getColor());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnBack).getVisibility());
    }

    @Test
    public void groupListsChildrenAndIdleTimerReturnsToRoot() throws InterruptedException {
        // The group shows its two children with Back visible, and the timeout then brings the root
        // back.
        row(3).performClick();
        assertEquals(2, feedback.get().lvMain.getCount());
        assertEquals("Rude", caption(row(1)));
        assertEquals(View.VISIBLE, feedback.get().findViewById(R.id.btnBack).getVisibility());
        idleTimeOut();
        returned();

        // An open comment dialog is closed by the idle timer and nothing is sent.
        final String sent = QueueServer.log();
        // The log was copied on the line above, so the equality after the timeout proves the
        // dialog sent nothing.
        row(2).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        idleTimeOut();
        assertFalse(dialog.isShowing());
        assertEquals(sent, QueueServer.log());
        returned();
    }

    @Test
    public void tapsWithinTwoSecondsAreIgnored() {
        final String sent = QueueServer.log();
        // A finger put on a caption, as a scroll starts, is no tap; lifting it is.
        final View caption = row(0).findViewById(R.id.wvCaption);
        // A touch down alone must not count as a tap, so the log stays as it was.
        caption.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(sent, QueueServer.log());
        caption.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The lifted finger counts as a tap on row 0, so this click on row 1 right after is
        // expected to add nothing: the log gains exactly one line, for item 2.
        row(1).performClick();
        assertEquals("Excellent", ShadowToast.getTextOfLatestToast());
        assertEquals(sent + "answer: item 2 \"Excellent\", user 7, comment \"\"\n", QueueServer.log());
    }

    @Test
    public void trialNoticeAfterTenAnswers() {
        assertEquals("Excellent", caption(row(0)));
        // Answers row 1 until the count passes 10, so it runs however many times are left after
        // earlier tests, e.g. 8 times from 3, ending at 11.
        while (ResponseList.getInstance().getTrial() <= 10) {
            row(1).performClick();
            returned();
        }
        for (int i = 0; i < 4; i++) {
            assertTrue(caption(row(i)).startsWith("<html>Trial version."));
        }
    }
}
