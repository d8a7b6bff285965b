/*
 * Every way of showing a dialog goes through show(), which closes the current dialog and cancels
 * its pending auto-close before it creates, shows and stores the new one. closeDialogBox undoes
 * both steps. The handler runs on the main looper, so timed closes happen on the UI thread.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;

import hu.welvirel.onlineradioapplication.util.Callback;

/**
 * Shows one dialog at a time on an activity. The callback gets the pressed button: 0 OK, 1 cancel;
 * in the bell dialog the bell reports 1 when turned on and 2 when turned off. A dialog shown with
 * seconds above 0 closes itself after that time.
 */
public class DialogBoxService {

    private static DialogBoxService instance;

    private AlertDialog dialog;
    /**
     * Used only for auto-close; since removeCallbacksAndMessages(null) clears every post, no stale
     * timer can close a later dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static DialogBoxService getInstance() {
        if (instance == null) {
            instance = new DialogBoxService();
        }
        return instance;
    }

    public void showDialog(Activity activity, String title, String message, String okText, int seconds, Callback<Integer> callback) {
        showDialog(activity, title, message, okText, seconds, callback, null);
    }

    public void showDialog(Activity activity, String title, String message, String okText, int seconds, Callback<Integer> callback, String cancelText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, (d, which) -> answer(callback, 0));
        // With no cancelText there is only the OK button, and the callback can only get 0.
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, (d, which) -> answer(callback, 1));
        }
        show(builder, seconds);
    }

    public void showBellDialog(Activity activity, String title, String message, String okText, Callback<Integer> callback, boolean bellOn) {
        CheckBox bell = new CheckBox(activity);
        bell.setText("\uD83D\uDD14");
        bell.setChecked(bellOn);
        // Fires on every toggle before OK is pressed, so the callback may get 1 or 2 several times
        // and then 0.
        bell.setOnCheckedChangeListener((button, isChecked) -> answer(callback, isChecked ? 1 : 2));
        show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(bell)
                .setPositiveButton(okText, (d, which) -> answer(callback, 0)), 0);
    }

    private void answer(Callback<Integer> callback, int button) {
        if (callback != null) {
            callback.handle(button);
        }
    }

    private void show(AlertDialog.Builder builder, int seconds) {
        closeDialogBox();
        dialog = builder.create();
        dialog.show();
        if (seconds > 0) {
            // Example: 5 seconds gives 5000 ms; multiplying by a long keeps large second counts
            // from overflowing int.
            handler.postDelayed(this::closeDialogBox, seconds * 1000L);
        }
    }

    public void closeDialogBox() {
        // Cancels the timer first, so a pending close cannot fire after the dialog is gone.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Reset even when the dialog was not showing, so the next show starts from a clean state.
        dialog = null;
    }

    /**
     * Closes what is open, its timer included, as when the station changes.
     */
    public void closeTimedDialogBox() {
        closeDialogBox();
    }
}
