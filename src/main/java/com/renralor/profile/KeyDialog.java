/*
 * Shows the card-key status and, in key mode, a form to enter and verify a key. rebuildContent
 * builds the whole layout in code and runs again when DialogAction switches to key mode;
 * refreshStatus then fills the status, expiry and masked-key lines from the LicenseManager, and
 * also runs on every start. While started, the dialog sits in the controller's statusListeners.
 * Button clicks go through DialogAction, and the verify result comes back through
 * VerifyResultHandler, which closes the dialog or unlocks the form.
 */
package com.renralor.profile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class KeyDialog extends Dialog {
    public final Activity activity;
    public final LicenseManager controller;
    public final ViewFactory factory;
    /**
     * keyInput, verifyButton and errorView exist only in key mode and are null otherwise.
     */
    public EditText keyInput; public TextView statusView, expiryView, keyMaskView, verifyButton, errorView;
    /**
     * True shows the key input form; false shows the status with change and logout buttons.
     */
    public boolean keyMode;
    public final Runnable onSuccess; public final Runnable onLogout;
    /**
     * This one instance is added to statusListeners in onStart and removed in onStop, so removal
     * finds it by identity.
     */
    public final TaggedValue statusListener = new TaggedValue(this, 0);

    public KeyDialog(Activity activity, LicenseManager controller, boolean keyMode, Runnable onSuccess, Runnable onLogout) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
        this.factory = new ViewFactory(activity);
        this.keyMode = keyMode;
        this.onSuccess = onSuccess;
        this.onLogout = onLogout;
    }

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Window features must be requested before content is set, which is why rebuildContent
        // comes last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.35f);
        // The keyboard starts hidden; resize mode shrinks the window instead of covering the form
        // when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rebuildContent();
    }

    /**
     * Width is the smaller of 420dp and the screen width minus 32dp: at density 2 on a 720px-wide
     * screen, min(840, 656) gives 656px.
     */
    @Override public final void onStart() { super.onStart(); controller.statusListeners.add(statusListener); getWindow().setLayout(Math.min(factory.dp(420), activity.getResources().getDisplayMetrics().widthPixels - factory.dp(32)), WindowManager.LayoutParams.WRAP_CONTENT); refreshStatus(); }
    /**
     * Clearing the field drops any typed key once the dialog is no longer visible.
     */
    @Override public final void onStop() { controller.statusListeners.remove(statusListener); if (keyInput != null) keyInput.setText(""); super.onStop(); }

    public final void rebuildContent() {
        // Old key-mode views are dropped first so that a rebuild outside key mode leaves them
        // null.
        if (keyInput != null) keyInput.setText(""); keyInput = null;
        verifyButton = null;
        errorView = null;
        // Block screenshots while the key can be typed in.
        if (keyMode) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout content = factory.createColumn();
        RoundGradientDrawable bg = new RoundGradientDrawable(factory.dp(28), new int[]{0xe10e1520, 0xe10e1520, 0xe10e1520}, factory.dp(1)); content.setBackground(bg); content.setClipToOutline(true);
        content.setPadding(factory.dp(24), factory.dp(24), factory.dp(24), factory.dp(22));
        LinearLayout header = factory.createRow();
        header.addView(factory.createAppIcon(44, 14));
        LinearLayout titles = factory.createColumn();
        // A height of -2 is WRAP_CONTENT.
        factory.addSized(titles, factory.createText(keyMode ? "KK卡密验证" : "我的卡密", 22, 0xffffffff, true), -2);
        factory.addSpacer(titles, 3);
        factory.addSized(titles, factory.createText("KK美化", 12, 0xb3ffffff, false), -2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = factory.dp(12);
        header.addView(titles, titleParams);
        TextView close = factory.createButton("×", false, new DialogAction(this, 0));
        close.setContentDescription("关闭卡密窗口");
        header.addView(close, new LinearLayout.LayoutParams(factory.dp(42), factory.dp(42)));
        factory.addSized(content, header, -2); factory.addSpacer(content, 22);
        LinearLayout status = factory.createCard();
        // The live region makes screen readers announce status changes.
        statusView = factory.createText("", 15, 0xff7fe0c3, true); statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        factory.addSized(status, statusView, -2); factory.addSpacer(status, 10);
        expiryView = factory.createText("", 13, 0xd9ffffff, false); factory.addSized(status, expiryView, -2); factory.addSpacer(status, 8);
        keyMaskView = factory.createText("", 13, 0xb3ffffff, false); factory.addSized(status, keyMaskView, -2); factory.addSized(content, status, -2);
        factory.addSpacer(content, 20);
        if (keyMode) {
            factory.addSized(content, factory.createText("输入卡密", 14, 0xffffffff, true), -2); factory.addSpacer(content, 8);
            keyInput = new EditText(activity); keyInput.setSingleLine(true);
            keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            keyInput.setHint("请输入KK卡密"); keyInput.setContentDescription("卡密"); keyInput.setTextSize(15); keyInput.setTextColor(0xffffffff); keyInput.setHintTextColor(0xb3ffffff);
            keyInput.setPadding(factory.dp(14), 0, factory.dp(14), 0); keyInput.setBackground(factory.createBorderBackground());
            keyInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            // Autofill and state saving are off so the system does not refill the field; it starts
            // with the stored card, if any.
            keyInput.setSaveEnabled(false); keyInput.setText(controller.license == null ? "" : controller.license.card);
            factory.addSized(content, keyInput, 52); factory.addSpacer(content, 10);
            factory.addSized(content, factory.createText("使用KK卡密，验证成功即可连接。", 12, 0xb3ffffff, false), -2); factory.addSpacer(content, 12);
            errorView = factory.createText("", 13, 0xffffc8c8, false); errorView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); errorView.setVisibility(View.GONE);
            factory.addSized(content, errorView, -2); factory.addSpacer(content, 6);
            // Code 1 runs the format check and the posted verification through DialogAction.
            verifyButton = factory.createButton("验证卡密", true, new DialogAction(this, 1)); factory.addSized(content, verifyButton, 48);
            factory.addSpacer(content, 8); factory.addSized(content, factory.createButton("取消", false, new DialogAction(this, 0)), 42);
        } else {
            factory.addSized(content, factory.createButton("验证 / 更换卡密", true, new DialogAction(this, 2)), 48); factory.addSpacer(content, 10);
            String currentCard = controller.license == null ? "" : controller.license.card;
            // Logout is offered only when a card is stored.
            if (!currentCard.isEmpty()) { factory.addSized(content, factory.createButton("退出卡密", false, new DialogAction(this, 3)), 44); factory.addSpacer(content, 14); }
            factory.addSized(content, factory.createText("退出卡密会停止连接，已保存的设置会保留。", 12, 0xb3ffffff, false), -2);
        }
        // Mode 0 caps the scroll height to the screen, so tall content scrolls inside the dialog.
        ScrollLimitView scroll = new ScrollLimitView(this, activity, 0); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false); scroll.addView(content); setContentView(scroll);
        // The container takes focus so the key field does not receive it first.
        content.setFocusableInTouchMode(true); content.requestFocus(); refreshStatus();
    }

    public final void refreshStatus() {
        // There is nothing to fill before the first build.
        if (statusView == null) return;
        // A filled dot means a valid lease; the text prefers the verifying message, then the
        // verified message, then controller.statusText.
        statusView.setText((controller.isLeaseValid() ? "● " : "○ ") + (controller.verifying ? "正在验证卡密…" : controller.isLeaseValid() ? "卡密已验证" : controller.statusText));
        statusView.setTextColor(controller.isLeaseValid() ? 0xff7fe0c3 : 0xd9ffffff); CardSession s = controller.license;
        // Cards whose kind or type is "single" show remaining uses; otherwise expire is in seconds
        // and is multiplied by 1000 for Date, while zero or less shows the long-term text.
        expiryView.setText(s == null ? "使用KK卡密" : "single".equals(s.kind) || "single".equals(s.type) ? "次数卡 · 剩余 " + s.count + " 次" : s.expire > 0 ? "到期 " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(s.expire * 1000L)) : "长期有效 · 使用时在线复核");
        // Keys under 9 characters show only dots; longer ones keep 3 characters at each end, so
        // ABCDEFGHIJKL shows as ABC •••••••• JKL.
        String card = controller.license == null ? "" : controller.license.card; keyMaskView.setText(card.isEmpty() ? "未绑定卡密" : card.length() < 9 ? "••••••••" : card.substring(0, 3) + " •••••••• " + card.substring(card.length() - 3));
    }
}
