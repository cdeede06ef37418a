/*
 * Reacts to a key-check result according to kind: kinds 0 to 2 treat the target as a MainActivity,
 * and any other kind treats it as a KeyDialog. Branches first check that their screen is still
 * live, since the result may arrive after it closed.
 */
package com.renralor.profile;

import android.app.Activity;

public final class VerifyResultHandler implements ResultCallback {
    public final Object target;
    public final int kind;
    public VerifyResultHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    @Override public void onResult(String message, boolean success) {
        switch (kind) {
            case 0: {
                MainActivity main = (MainActivity) target;
                // The flag is cleared before the early return so it cannot stay set.
                main.checkingCard = false;
                if (main.isDestroyed() || main.isFinishing() || main.pendingAction == null) return;
                // Success resumes the pending action; failure shows the message and reports the
                // rejection.
                if (success) main.continueAfterVerify();
                else { main.showMessage(message); main.onCardRejected(true, true); }
                break;
            }
            case 1: {
                MainActivity main = (MainActivity) target;
                if (main.isDestroyed()) return;
                // Login is marked finished either way; on failure the message says the account
                // login itself worked.
                main.loggingIn = false;
                main.onLoginFinished();
                if (success) {
                    main.showMessage("账号登录及卡密验证成功");
                } else {
                    main.showMessage("账号已登录；" + message);
                    main.onCardRejected(true, false);
                }
                break;
            }
            case 2: {
                ((MainActivity) target).onCardChecked();
                break;
            }
            default: {
                KeyDialog dialog = (KeyDialog) target;
                Activity activity = dialog.activity;
                // A dismissed dialog is left alone.
                if (activity.isDestroyed() || activity.isFinishing() || !dialog.isShowing()) return;
                if (success) {
                    dialog.dismiss();
                    dialog.onSuccess.run();
                    return;
                }
                // Undoes the lock DialogAction set before posting the check; these views exist
                // because verification starts only in key mode.
                dialog.keyInput.setEnabled(true);
                dialog.verifyButton.setEnabled(true);
                dialog.verifyButton.setAlpha(1f);
                dialog.verifyButton.setText("重新验证");
                dialog.errorView.setTextColor(0xffffc8c8);
                dialog.errorView.setText(message);
                dialog.refreshStatus();
                break;
            }
        }
    }
}
