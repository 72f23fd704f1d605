/*
 * Tests the settings screen under Robolectric: which values its four fields show, what Continue
 * writes to the app's shared preferences, how the colour is cut or padded, and when saved settings
 * open the feedback screen with no tap. Tests seed or read preferences through settings() and
 * reach the queue server through QueueServer. QueueServer.port() starts that server on first use,
 * and closedPort() gives a loopback port nothing listens on. FeedbackTest also uses fill() to
 * reach the feedback screen the same way a user would.
 */
package ru.almetor.qfeedback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AIndexTest {

    /**
     * The same preferences file the app reads and writes, so a test can seed values before an
     * activity is created or check them after Continue; Robolectric gives each test a fresh
     * application, so it starts empty.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Utilize.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static EditText field(AIndex index, int id) {
        return (EditText) index.findViewById(id);
    }

    /**
     * values must hold at least four strings, in the order address, port, user id, colour; fewer
     * throw ArrayIndexOutOfBoundsException.
     */
    private static void assertShown(AIndex index, String... values) {
        final int[] ids = {R.id.editTextAddress, R.id.editTextPort, R.id.editTextUserId, R.id.editTextColor};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], field(index, ids[i]).getText().toString());
        }
    }

    /**
     * Creates a new settings screen and overwrites all four fields, but clicks nothing, so nothing
     * is saved until the caller presses Continue.
     */
    static AIndex fill(int port, String color) {
        final AIndex index = Robolectric.setupActivity(AIndex.class);
        field(index, R.id.editTextAddress).setText("127.0.0.1");
        field(index, R.id.editTextPort).setText(String.valueOf(port));
        field(index, R.id.editTextUserId).setText("7");
        field(index, R.id.editTextColor).setText(color);
        return index;
    }

    /**
     * Saves address, port and user id, starts the screen and waits for its next one.
     */
    private static Intent autoContinued(int port, boolean focusField) throws InterruptedException {
        // Written before setupActivity so the screen finds the values as it is created; the colour
        // is left as it was.
        settings().edit().putString(Utilize.APP_PREFERENCES_ADDRESS, "127.0.0.1")
                .putInt(Utilize.APP_PREFERENCES_PORT, port).putLong(Utilize.APP_PREFERENCES_USER_ID, 5).apply();
        final AIndex index = Robolectric.setupActivity(AIndex.class);
        // Focus is requested only after setup, and the second case in
        // savedSettingsContinueByThemselvesUnlessAFieldIsFocused expects it to stop the automatic
        // continue.
        if (focusField) {
            field(index, R.id.editTextUserId).requestFocus();
        }
        Intent next = null;
        // Polls at most 80 times at 50 ms each, about 4 s in all; the sleep gives real time to
        // work the paused main looper does not drive, and idle() then runs what was posted to the
        // main thread, so a null return means nothing was started in that time.
        for (int i = 0; i < 80 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(index).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void settingsScreenShowsDefaultsThenSavedValues() {
        // The preferences are empty here, so the fields show the screen's defaults and Continue
        // holds the focus.
        AIndex index = Robolectric.setupActivity(AIndex.class);
        assertShown(index, "203.0.113.10", "3128", "2", "#98FB98");
        assertTrue(index.findViewById(R.id.buttonContinue).isFocused());

        // The address is not saved, so the next screen is expected to keep its default address
        // while the other three fields take the saved values, the colour exactly as stored without
        // a '#'.
        settings().edit().putInt(Utilize.APP_PREFERENCES_PORT, 4000).putLong(Utilize.APP_PREFERENCES_USER_ID, 9)
                .putString(Utilize.APP_PREFERENCES_COLOR, "112233").apply();
        index = Robolectric.setupActivity(AIndex.class);
        assertShown(index, "203.0.113.10", "4000", "9", "112233");
    }

    @Test
    public void continueSavesSettingsAndOpensFeedbackOrShowsNoData() throws Exception {
        // A reachable server: Continue is expected to start AFeedback and save all four values,
        // the colour with its leading '#' dropped.
        final AIndex index = fill(QueueServer.port(), "#336699");
        index.findViewById(R.id.buttonContinue).performClick();
        assertEquals(AFeedback.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertEquals("127.0.0.1", settings().getString(Utilize.APP_PREFERENCES_ADDRESS, null));
        assertEquals(QueueServer.port(), settings().getInt(Utilize.APP_PREFERENCES_PORT, 0));
        assertEquals(7L, settings().getLong(Utilize.APP_PREFERENCES_USER_ID, 0));
        assertEquals("336699", settings().getString(Utilize.APP_PREFERENCES_COLOR, null));

        // Nothing listens on this port, so the attempt is expected to fail with the no-data toast
        // and start no activity.
        field(index, R.id.editTextPort).setText(String.valueOf(QueueServer.closedPort()));
        index.findViewById(R.id.buttonContinue).performClick();
        assertEquals(index.getString(R.string.no_data_from_qsys), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());

        // An empty port saves nothing and shows the same toast.
        final int saved = settings().getInt(Utilize.APP_PREFERENCES_PORT, 0);
        // The port that the earlier clicks left saved is read just above, so this check holds
        // whether or not a failed connection saves its port; the reset keeps the earlier toast
        // from passing the next assertion.
        ShadowToast.reset();
        field(index, R.id.editTextPort).setText("");
        index.findViewById(R.id.buttonContinue).performClick();
        assertEquals(index.getString(R.string.no_data_from_qsys), ShadowToast.getTextOfLatestToast());
        assertEquals(saved, settings().getInt(Utilize.APP_PREFERENCES_PORT, 0));
    }

    @Test
    public void colourIsCutOrPaddedToSixHexDigits() throws Exception {
        // Every click here fails to connect, yet each case still expects its colour saved, so the
        // colour is written whatever the connection gives.
        final AIndex index = fill(QueueServer.closedPort(), "");
        // Traced: "#12345678" keeps its first six digits, giving "123456"; "#abc" is padded on the
        // left to "000abc"; the empty string and the non-hex "zz" both give "000000".
        final String[][] cases = {{"#12345678", "123456"}, {"#abc", "000abc"}, {"", "000000"}, {"zz", "000000"}};
        for (String[] c : cases) {
            field(index, R.id.editTextColor).setText(c[0]);
            index.findViewById(R.id.buttonContinue).performClick();
            // c[0] is the assertion message, so a failure names the input that gave the wrong
            // colour.
            assertEquals(c[0], c[1], settings().getString(Utilize.APP_PREFERENCES_COLOR, null));
        }
    }

    @Test
    public void savedSettingsContinueByThemselvesUnlessAFieldIsFocused() throws Exception {
        // Three runs in one test, each on a new screen over the same preferences: a reachable
        // server continues by itself, a focused field stops it, and a closed port gives null and
        // leaves the no-data toast.
        assertEquals(AFeedback.class.getName(), autoContinued(QueueServer.port(), false).getComponent().getClassName());
        assertNull(autoContinued(QueueServer.port(), true));
        assertNull(autoContinued(QueueServer.closedPort(), false));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_data_from_qsys), ShadowToast.getTextOfLatestToast());
    }
}
