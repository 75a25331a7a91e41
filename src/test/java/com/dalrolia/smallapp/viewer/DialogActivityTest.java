/*
 * Checks DialogActivity end to end. A DialogHelper launch starts it; answer then builds the
 * activity from the intent Robolectric recorded, clicks one button of the AlertDialog it shows,
 * and collects what it broadcasts through LocalBroadcastManager. Each test must call a launch
 * method before answer, because answer takes the next started activity.
 */
package com.dalrolia.smallapp.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.util.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs that small apps open through DialogHelper, and the answers they send back.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received under either action, in arrival order; each test reads the first.
     */
    private final List<Intent> results = new ArrayList<>();

    private DialogActivity answer(int button) {
        // Listens for both actions, since the kind of dialog decides which one is sent.
        IntentFilter filter = new IntentFilter("com.dalrolia.smallapp.DIALOG_RESULT");
        filter.addAction("com.dalrolia.smallapp.viewer.RESTORE_WINDOW");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                results.add(i);
            }
        }, filter);
        // The activity intent that the preceding DialogHelper launch started.
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, launched).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // LocalBroadcastManager posts broadcasts to the main looper rather than delivering them at
        // once, so idling is needed before results is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theYesButtonSendsItsResultToTheAskingViewer() {
        DialogHelper.launchDialog(context, R.string.app_name, R.string.share, android.R.string.yes,
                android.R.string.no);
        DialogActivity activity = answer(AlertDialog.BUTTON_POSITIVE);

        // For the positive button DIALOG_RES is 3, and AEC echoes the message resource the dialog
        // was opened with.
        assertEquals(3, results.get(0).getIntExtra("DIALOG_RES", 0));
        assertEquals(R.string.share, results.get(0).getIntExtra("AEC", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTimerSendsTheChosenMinutes() {
        DialogHelper.launchDialog(context, R.string.app_name, R.layout.timer_layout, android.R.string.ok,
                android.R.string.cancel);
        answer(AlertDialog.BUTTON_POSITIVE);

        // With the timer layout in place of a message, AEC carries the minutes instead: 30 when
        // the layout is left as shown.
        assertEquals(30, results.get(0).getIntExtra("AEC", 0));
    }

    @Test
    public void aMessageRestoresTheWindowOnOk() {
        DialogHelper.launchSimpleDialog(context, R.string.app_name, R.string.share);
        answer(AlertDialog.BUTTON_POSITIVE);

        // A simple dialog answers OK with the window-restore action rather than a dialog result.
        assertEquals("com.dalrolia.smallapp.viewer.RESTORE_WINDOW", results.get(0).getAction());
    }
}
