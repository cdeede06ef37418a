/*
 * Clears MainActivity's record of a dialog once it is dismissed: kind 0 uses the key dialog slot
 * and then calls onKeyDialogClosed, any other kind uses the general openDialog slot.
 */
package com.renralor.profile;

import android.app.Dialog;
import android.content.DialogInterface;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity main;
    public final Dialog dialog;
    public final int kind;
    public ActivityDismissListener(MainActivity main, Dialog dialog, int kind) {
        this.main = main;
        this.dialog = dialog;
        this.kind = kind;
    }
    @Override public final void onDismiss(DialogInterface d) {
        switch (kind) {
            // The identity check leaves a newer dialog stored there untouched.
            case 0: { if (main.keyDialog == dialog) main.keyDialog = null; main.onKeyDialogClosed(); break; }
            default: { if (main.openDialog == dialog) main.openDialog = null; break; }
        }
    }
}
