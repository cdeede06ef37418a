/*
 * Shows the fetched server notice as an alert on the main thread, but only while the activity is
 * alive, the notice's index is still the latest, and there is text to show.
 */
package com.renralor.profile;

import android.app.AlertDialog;

/**
 * Delivers the server notice on the main thread: a stale index or no message shows nothing.
 */
public final class SessionUpdater implements Runnable {
    public final int index;
    public final String message;
    public final MainActivity activity;

    public SessionUpdater(int index, String message, MainActivity activity) {
        this.index = index; this.message = message; this.activity = activity;
    }

    @Override public final void run() {
        MainActivity main = activity;
        if (main.isDestroyed() || main.isFinishing() || index != main.noticeIndex || message == null || message.isEmpty()) return;
        AlertDialog dialog = new AlertDialog.Builder(main).setTitle("公告").setMessage(message)
                .setPositiveButton("知道了", null).create();
        dialog.setOnDismissListener(new ActivityDismissListener(main, dialog, 1));
        // Kept in openDialog so that onDestroy can dismiss it.
        main.openDialog = dialog;
        dialog.show();
    }
}
