/*
 * Checks ToastFactory and DialogHelper on a bare activity set up before each test. A toast
 * requested from a worker thread must show on the main looper with its text and duration. A
 * confirm dialog must show its message, call confirm or deny for the pressed button, then close.
 * An inform dialog must show its message with an OK button that closes it.
 */
package nl.solleria.jimbo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToastAndDialogTest {

    private Activity activity;

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aToastAskedForOnAnotherThreadShows() throws Exception {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Called off the main thread, so the toast must be handed to the main looper
                // rather than shown from this thread.
                ToastFactory.makeText(activity, "Route verwijderd", Toast.LENGTH_LONG);
            }
        });
        worker.start();
        // join makes sure the request has been posted before the main looper is idled.
        worker.join();
        // Runs what the worker posted, which is where the toast is actually shown.
        shadowOf(getMainLooper()).idle();

        assertEquals("Route verwijderd", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void dialogsShowTheirTextAndTellTheAnswer() {
        final List<String> answers = new ArrayList<>();
        DialogHelper.ConfirmCallback callback = new DialogHelper.ConfirmCallback() {
            public void confirm() { answers.add("yes"); }

            public void deny() { answers.add("no"); }
        };
        // The first pass presses the positive button and the second the negative, so answers must
        // arrive as yes then no.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            DialogHelper.confirm(activity, "Route verwijderen?", callback);
            // Each pass opens a new dialog, so the latest one is the one just shown.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Route verwijderen?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Idles so anything the click posted runs before the dialog's state is checked.
            shadowOf(getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList("yes", "no"), answers);

        DialogHelper.inform(activity, "Locatie onbekend");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Locatie onbekend", shadowOf(dialog).getMessage().toString());
        // The neutral button must carry the literal text OK.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
