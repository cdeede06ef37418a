/*
 * Runs one KeyDialog button action chosen by code. Verification checks the key's format locally,
 * locks the form and posts a ResultTask on the LicenseManager handler, whose VerifyResultHandler
 * later closes the dialog or restores the form.
 */
package com.renralor.profile;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class DialogAction implements Runnable {
    public final KeyDialog dialog;
    public final int action;
    public DialogAction(KeyDialog dialog, int action) { this.dialog = dialog; this.action = action; }
    // 0 = close, 1 = verify the entered key, 2 = switch to key input, otherwise log out of the key.
    @Override public void run() {
        switch (action) {
            case 0: dialog.dismiss(); break;
            case 1: {
                String key = dialog.keyInput.getText().toString().trim(); dialog.errorView.setVisibility(View.VISIBLE); dialog.errorView.setTextColor(0xffffc8c8);
                // A badly formed key stops here with the form still editable.
                if (!CardVerifier.isValidCard(key)) { dialog.errorView.setText("请输入有效的KK卡密"); break; }
                ((InputMethodManager) dialog.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(dialog.keyInput.getWindowToken(), 0);
                // Locking the input and button blocks edits and repeat taps during the check; the
                // failed-result branch of VerifyResultHandler re-enables them.
                dialog.keyInput.setEnabled(false); dialog.verifyButton.setEnabled(false); dialog.verifyButton.setAlpha(0.6f); dialog.verifyButton.setText("正在验证…"); dialog.errorView.setTextColor(0xd9ffffff); dialog.errorView.setText("正在验证卡密，请稍候");
                // Kind 3 lands in the KeyDialog branch of VerifyResultHandler.
                VerifyResultHandler callback = new VerifyResultHandler(dialog, 3);
                LicenseManager manager = dialog.controller;
                manager.handler.post(new ResultTask(manager, callback, key, 0));
                break;
            }
            case 2: dialog.keyMode = true; dialog.rebuildContent(); break;
            default: {
                LicenseManager manager = dialog.controller;
                // The KeyTask is posted before the dialog closes and before onLogout runs.
                manager.handler.post(new KeyTask(manager, 1));
                dialog.dismiss(); dialog.onLogout.run(); break;
            }
        }
    }
}
