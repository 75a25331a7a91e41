/*
 * Shows a dialog described by the starting intent's extras. The title, content and button label
 * ids, the dialog type and a class are read from the intent and passed to listener objects. Type 0
 * shows a message dialog. Type 1 shows either a custom timer layout with two buttons or a
 * three-button dialog, and attaches a DismissFinishListener. Any other type finishes the activity
 * at once.
 */
package com.dalrolia.smallapp.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.dalrolia.util.DialogHelper;

public class DialogActivity extends Activity {

    @SuppressWarnings("rawtypes")
    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
        Intent intent = getIntent();
        if (intent != null) {
            // Missing title or content ids fall back to app_name.
            int titleResId = intent.getIntExtra("AET", R.string.app_name);
            int contentResId = intent.getIntExtra("AEC", R.string.app_name);
            int dialogType = intent.getIntExtra("DITY", 0);
            // Passed on to the listeners; null when the extra is absent.
            Class resultClass = (Class) intent.getSerializableExtra("DRP");

            switch (dialogType) {
                case 0: {
                    DialogHelper.showMessageDialog(this, titleResId, contentResId, R.drawable.ic_launcher,
                            new RestoreWindowListener(this, titleResId, contentResId, resultClass));
                    break;
                }
                case 1: {
                    // Button label ids default to -1 when absent.
                    int yesResId = intent.getIntExtra("DYO", -1);
                    int noResId = intent.getIntExtra("DNO", -1);
                    int cancelResId = intent.getIntExtra("D0O", -1);
                    AlertDialog dialog = null;
                    // The content id doubles as a layout id: the timer layout is inflated as a
                    // custom view instead of being shown as message text.
                    if (contentResId == R.layout.timer_layout) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, DialogHelper.getTheme()).setIcon(
                                R.drawable.ic_launcher);
                        View v = LayoutInflater.from(this).inflate(contentResId, null);
                        // Not cancelable, so the back key or an outside touch does not close it.
                        builder.setTitle(titleResId).setView(v).setCancelable(false);
                        builder.setPositiveButton(yesResId, new TimerPickerListener(this, titleResId, resultClass));
                        builder.setNegativeButton(noResId, new FinishClickListener(this));
                        dialog = builder.show();
                    } else {
                        dialog = DialogHelper.showMultiButtonDialog(this, titleResId, contentResId,
                                R.drawable.ic_launcher, new DialogResultThreeListener(this, resultClass, titleResId,
                                        contentResId), new DialogResultOneListener(this, resultClass, titleResId,
                                        contentResId), new DialogResultTwoListener(this, titleResId, contentResId,
                                        resultClass), yesResId, noResId, cancelResId);
                    }
                    // Both type 1 variants get this dismiss listener, while type 0 gets none here.
                    dialog.setOnDismissListener(new DismissFinishListener(this));
                    break;
                }
                default: {
                    finish();
                    break;
                }
            }
        }
    }

}
