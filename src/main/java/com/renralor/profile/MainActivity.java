/*
 * Builds the whole UI in code and drives it from the main thread: onCreate assembles a scrolling
 * column with the home and 我的 pages over a two-tab bar, covers it with a splash that a delayed
 * PageTask removes, and starts a card check, a profile refresh and a notice fetch. Taps arrive as
 * PageTask modes that call the public methods here. Account calls run on the single-thread
 * executor through AccountTask and come back through mainHandler. refreshPage redraws from
 * LicenseManager, TunnelService's static fields and the overlay pref once a second while resumed.
 */
package com.renralor.profile;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's start: a splash, then the 首页 page (card, connect, overlay) and the 我的 page
 * (account, profile editor), switched by the bottom bar.
 */
public final class MainActivity extends Activity {
    /**
     * Static, so every instance shares it; PageTask mode 1 sets it when the root frame is at least
     * 600dp wide.
     */
    public static boolean wideLayout;

    /**
     * Main-looper handler that receives results posted by background tasks and runs the refresh
     * ticker.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so login, profile refresh and the notice fetch queue up and run one at a
     * time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The single refresh task: onResume removes it before posting it, so only one chain of it
     * cycles; it is also passed to KeyDialog.
     */
    public final PageTask ticker = new PageTask(this, 0);
    public ViewFactory factory;
    public LicenseManager licenseManager;
    public FloatingWindow floatingWindow;
    public SizeChangeFrame frame;
    public SplashView splash;
    public LinearLayout homePage, minePage, loginForm, accountPart, homeTab, mineTab;
    public TextView cardStatusText, cardButton, tunnelStatusText, connectButton, overlayButton;
    public EditText userField, passwordField;
    public TextView loginStatusText, profileText, profileStatusText;
    public ProfileEditView profileEditor;
    public KeyDialog keyDialog;
    public Dialog openDialog;
    /**
     * Card-gated action held while requireCard's verification runs; continueAfterVerify runs it
     * once, and onCardRejected may drop it.
     */
    public Runnable pendingAction;
    /**
     * checkingCard, loggingIn and profileRefreshing each block a second request of their kind
     * while one is pending; resumed tells the ticker whether to post itself again.
     */
    public boolean checkingCard, loggingIn, profileRefreshing, resumed;
    public AccountSession account;
    /**
     * Bumped for each notice fetch; SessionUpdater shows a notice only if its index still equals
     * this value, so the answer to an older fetch is dropped.
     */
    public int noticeIndex;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        factory = new ViewFactory(this);
        licenseManager = LicenseManager.getInstance(this);
        floatingWindow = new FloatingWindow(getApplicationContext());
        // Loaded before the pages are built, because buildMinePage calls showProfile, which reads
        // account.
        account = AccountSession.load(this);
        // Only on API 30 and above, where WindowHelper's call applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowHelper.disableFitsSystemWindows(getWindow());
        frame = new SizeChangeFrame(this, this);
        frame.setBackgroundColor(0xff10161f);
        LinearLayout shell = factory.createColumn();
        ScrollLimitView scroll = new ScrollLimitView(this, this, 1);
        scroll.setVerticalScrollBarEnabled(false);
        MaxWidthLinearLayout column = new MaxWidthLinearLayout(this, this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(40), dp(20), dp(20));
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
        // Height 0 with weight 1, so in the column shell the scroll view takes the height the
        // bottom bar leaves.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-2, 0, 1);
        scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        shell.addView(scroll, scrollParams);
        homePage = buildHomePage();
        minePage = buildMinePage();
        column.addView(homePage);
        column.addView(minePage);
        LinearLayout bar = factory.createRow();
        bar.setBackgroundColor(0xff18212c);
        homeTab = createTab(0, "首页", new PageTask(this, 6));
        mineTab = createTab(1, "我的", new PageTask(this, 7));
        bar.addView(homeTab, new LinearLayout.LayoutParams(0, -1, 1));
        bar.addView(mineTab, new LinearLayout.LayoutParams(0, -1, 1));
        factory.addSized(shell, bar, 64);
        frame.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        // Added after the shell, so it is drawn on top of it until removeSplash takes it out.
        splash = new SplashView(this);
        frame.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        // Must come after both tabs exist, since it sets their alpha.
        showPage(0);
        refreshPage();
        showSplash();
        // A bound card is checked again at start; the server notice is fetched in the background.
        if (licenseManager.license != null) licenseManager.verifyCloudDirect(new VerifyResultHandler(this, 2));
        if (account != null) refreshProfile();
        // The index is bumped before being passed, so the result can later be matched against
        // noticeIndex.
        executor.execute(new DispatchRunnable(this, ++noticeIndex, 1));
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting keeps a resume after a pause from leaving two chains of the
        // ticker running.
        mainHandler.removeCallbacks(ticker);
        mainHandler.post(ticker);
        floatingWindow.refresh();
    }

    @Override public void onPause() {
        resumed = false;
        // Stops the cycle at once; the ticker also checks resumed before posting itself again.
        mainHandler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override public void onDestroy() {
        if (keyDialog != null) keyDialog.dismiss();
        if (openDialog != null) openDialog.dismiss();
        // Tasks already queued still run after shutdown; AccountTask and SessionUpdater check
        // isDestroyed before touching the UI.
        executor.shutdown();
        super.onDestroy();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the VPN consent screen opened by connect; only an approval goes on to
        // start the tunnel.
        if (requestCode == 1 && resultCode == RESULT_OK) startTunnel();
    }

    public final int dp(float value) { return factory.dp(value); }

    public final LinearLayout buildHomePage() {
        LinearLayout page = factory.createColumn();
        LinearLayout header = factory.createRow();
        header.addView(factory.createAppIcon(48, 14));
        LinearLayout titles = factory.createColumn();
        factory.addSized(titles, factory.createText("KK美化", 22, Color.WHITE, true), -2);
        String version = "—";
        // If the package info can't be read, the header shows "v—".
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) { }
        factory.addSized(titles, factory.createText("v" + version, 12, 0xb3ffffff, false), -2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(12);
        header.addView(titles, titleParams);
        factory.addSized(page, header, -2);
        factory.addSpacer(page, 20);
        cardStatusText = factory.createText("", 13, 0xd9ffffff, false);
        cardButton = factory.createButton("验证卡密", false, new PageTask(this, 11));
        addSection(page, "KK卡密", cardStatusText, cardButton, 44);
        tunnelStatusText = factory.createText("", 13, 0xd9ffffff, false);
        connectButton = factory.createButton("连接", true, new PageTask(this, 2));
        addSection(page, "自有隧道", tunnelStatusText, connectButton, 48);
        overlayButton = factory.createButton("", false, new PageTask(this, 3));
        addSection(page, "悬浮窗", factory.createText("在游戏上方显示面板，随时修改显示。", 12, 0xb3ffffff, false), overlayButton, 44);
        return page;
    }

    // A card of the 首页 page: a title, a line of text and a button.
    public final void addSection(LinearLayout page, String title, TextView line, TextView button, int buttonHeight) {
        LinearLayout card = factory.createCard();
        factory.addSized(card, factory.createText(title, 15, Color.WHITE, true), -2);
        factory.addSpacer(card, 6);
        factory.addSized(card, line, -2);
        factory.addSpacer(card, 10);
        factory.addSized(card, button, buttonHeight);
        factory.addSized(page, card, -2);
        factory.addSpacer(page, 12);
    }

    public final LinearLayout buildMinePage() {
        LinearLayout page = factory.createColumn();
        LinearLayout card = factory.createCard();
        factory.addSized(card, factory.createText("账号", 15, Color.WHITE, true), -2);
        factory.addSpacer(card, 8);
        loginForm = factory.createColumn();
        userField = createField("账号", InputType.TYPE_CLASS_TEXT);
        factory.addSized(loginForm, userField, 48);
        factory.addSpacer(loginForm, 8);
        passwordField = createField("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        factory.addSized(loginForm, passwordField, 48);
        factory.addSpacer(loginForm, 10);
        factory.addSized(loginForm, factory.createButton("登录", true, new PageTask(this, 8)), 46);
        factory.addSpacer(loginForm, 6);
        loginStatusText = factory.createText("", 13, 0xffffc8c8, false);
        factory.addSized(loginForm, loginStatusText, -2);
        factory.addSized(card, loginForm, -2);
        accountPart = factory.createColumn();
        profileText = factory.createText("", 14, Color.WHITE, false);
        profileText.setLineSpacing(dp(4), 1.0f);
        factory.addSized(accountPart, profileText, -2);
        factory.addSpacer(accountPart, 6);
        profileStatusText = factory.createText("", 12, 0xb3ffffff, false);
        factory.addSized(accountPart, profileStatusText, -2);
        factory.addSpacer(accountPart, 10);
        factory.addSized(accountPart, factory.createButton("刷新资料", false, new PageTask(this, 9)), 44);
        factory.addSized(card, accountPart, -2);
        factory.addSized(page, card, -2);
        factory.addSpacer(page, 12);
        profileEditor = new ProfileEditView(this, false, 0, true);
        factory.addSized(page, profileEditor, -2);
        // Fills profileText from the loaded account, or with dashes when no account is signed in.
        showProfile();
        return page;
    }

    public final EditText createField(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setTextSize(15);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(0xb3ffffff);
        field.setPadding(dp(14), 0, dp(14), 0);
        field.setBackground(factory.createBorderBackground());
        return field;
    }

    public final LinearLayout createTab(int type, String label, Runnable action) {
        LinearLayout tab = factory.createColumn();
        tab.setGravity(Gravity.CENTER);
        tab.addView(new TabIcon(this, type, Color.WHITE), new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView text = factory.createText(label, 11, Color.WHITE, false);
        text.setGravity(Gravity.CENTER);
        tab.addView(text);
        tab.setContentDescription(label);
        tab.setOnClickListener(new RunnableClickListener(action, 0));
        return tab;
    }

    /**
     * The four animators run back to back, 400 + 900 + 300 + 250 = 1850 ms, and the splash is
     * removed at 1900 ms, just after the fade ends.
     */
    public final void showSplash() {
        ValueAnimator enter = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
        enter.addUpdateListener(new PanelAnimationListener(splash, 0));
        ValueAnimator progress = ValueAnimator.ofFloat(0f, 1f).setDuration(900);
        progress.addUpdateListener(new PanelAnimationListener(splash, 1));
        ValueAnimator closing = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        closing.addUpdateListener(new PanelAnimationListener(splash, 2));
        ValueAnimator fade = ValueAnimator.ofFloat(0f, 1f).setDuration(250);
        fade.addUpdateListener(new PanelAnimationListener(splash, 3));
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(enter, progress, closing, fade);
        set.start();
        mainHandler.postDelayed(new PageTask(this, 10), 1900);
    }

    public final void removeSplash() {
        // The null check makes a second call do nothing.
        if (splash == null) return;
        frame.removeView(splash);
        splash = null;
    }

    /**
     * Any page other than 0 shows the 我的 page; the inactive tab is dimmed to 45% alpha.
     */
    public final void showPage(int page) {
        homePage.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        minePage.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
        homeTab.setAlpha(page == 0 ? 1f : 0.45f);
        mineTab.setAlpha(page == 0 ? 0.45f : 1f);
    }

    /**
     * Called by the ticker every second and after each action, so it reads all state fresh each
     * time instead of caching it.
     */
    public final void refreshPage() {
        LicenseManager m = licenseManager;
        boolean valid = m.isLeaseValid();
        FloatingWindow.setTextIfChanged(cardStatusText, (valid ? "● " : "○ ")
                + (m.verifying ? "正在验证卡密…" : valid ? "卡密已验证" : m.statusText));
        cardStatusText.setTextColor(valid ? 0xff7fe0c3 : 0xd9ffffff);
        FloatingWindow.setTextIfChanged(cardButton, m.license == null ? "验证卡密" : "我的卡密");
        FloatingWindow.setTextIfChanged(tunnelStatusText, TunnelService.statusMessage);
        FloatingWindow.setTextIfChanged(connectButton, TunnelService.running ? "断开连接" : "连接");
        FloatingWindow.setTextIfChanged(overlayButton,
                SelfDisplayStore.prefs(this).getBoolean("overlay", false) ? "悬浮窗：已开启" : "悬浮窗：已关闭");
        // Skipped while a login is under way, so the form and account parts are not swapped back
        // and forth until the login finishes.
        if (!loggingIn) {
            loginForm.setVisibility(account == null ? View.VISIBLE : View.GONE);
            accountPart.setVisibility(account == null ? View.GONE : View.VISIBLE);
        }
    }

    // Card-gated actions wait for the bound card to be verified again.
    public final void requireCard(Runnable action) {
        // A call made while a check is running is ignored, and its action is not kept.
        if (checkingCard) return;
        pendingAction = action;
        checkingCard = true;
        licenseManager.verifyCloudDirect(new VerifyResultHandler(this, 0));
    }

    public final void continueAfterVerify() {
        // Cleared before the action runs, so the action can call requireCard again without its new
        // pending action being wiped.
        Runnable action = pendingAction;
        pendingAction = null;
        refreshPage();
        if (action != null) action.run();
    }

    public final void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public final void onCardRejected(boolean openKeyDialog, boolean dropPending) {
        // dropPending discards the waiting action; openKeyDialog opens the dialog so a card can be
        // entered.
        if (dropPending) pendingAction = null;
        refreshPage();
        if (openKeyDialog) openKeyDialog(true);
    }

    public final void onCardChecked() { refreshPage(); }

    public final void openKeyDialog(boolean keyMode) {
        // Only one key dialog at a time; a tap while one is showing does nothing.
        if (keyDialog != null && keyDialog.isShowing()) return;
        KeyDialog dialog = new KeyDialog(this, licenseManager, keyMode, ticker, ticker);
        dialog.setOnDismissListener(new ActivityDismissListener(this, dialog, 0));
        keyDialog = dialog;
        dialog.show();
    }

    public final void onKeyDialogClosed() { refreshPage(); }

    public final void onConnectTapped() {
        // A running tunnel gets a STOP intent; otherwise connecting waits on card verification,
        // and PageTask mode 5 then calls connect.
        if (TunnelService.running) startService(new Intent(this, TunnelService.class).setAction("STOP"));
        else requireCard(new PageTask(this, 5));
        refreshPage();
    }

    public final void connect() {
        // VpnService.prepare returns null when consent is already granted, so the tunnel starts
        // directly; otherwise the consent screen answers through onActivityResult with code 1.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) startActivityForResult(prepare, 1);
        else startTunnel();
    }

    public final void startTunnel() {
        startService(new Intent(this, TunnelService.class).putExtra("test", false));
        refreshPage();
    }

    public final void onOverlayTapped() {
        // Turning the overlay off needs no card; only turning it on goes through requireCard.
        if (SelfDisplayStore.prefs(this).getBoolean("overlay", false)) {
            SelfDisplayStore.prefs(this).edit().putBoolean("overlay", false).apply();
            floatingWindow.refresh();
            refreshPage();
        } else {
            requireCard(new PageTask(this, 4));
        }
    }

    public final void enableOverlay() {
        // The pref is set even while permission is still missing; onResume calls
        // floatingWindow.refresh again once the user comes back from settings.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        SelfDisplayStore.prefs(this).edit().putBoolean("overlay", true).apply();
        floatingWindow.refresh();
        refreshPage();
    }

    public final void showLoginForm() {
        accountPart.setVisibility(View.GONE);
        loginForm.setVisibility(View.VISIBLE);
    }

    public final void login() {
        // Taps while a login is pending are ignored.
        if (loggingIn) return;
        // The user name is trimmed, but the password is taken exactly as typed.
        String user = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            loginStatusText.setText("请输入账号和密码");
            return;
        }
        loggingIn = true;
        loginStatusText.setText("正在登录…");
        // AccountTask sends the request on the executor, posts itself back to mainHandler, and
        // then calls onLoginResult.
        executor.execute(new AccountTask(this, 0, user, password));
    }

    public final void onLoginResult(JSONObject response, Exception error) {
        // A null response or an empty token counts as failure; only a CodedIOException's message
        // reaches the user, and any other error gets the generic network text.
        String token = response == null ? "" : response.optString("token", "");
        if (token.isEmpty()) {
            // loggingIn is cleared only on failure here; on success it stays set while the card
            // check that follows runs.
            loggingIn = false;
            loginStatusText.setText(error instanceof CodedIOException ? error.getMessage() : "无法连接账号服务器，请检查网络后重试");
            return;
        }
        // A missing profile object becomes an empty one, so showProfile prints dashes.
        account = new AccountSession(token, response.optJSONObject("profile") == null ? new JSONObject() : response.optJSONObject("profile"));
        AccountSession.save(this, account);
        // The password is cleared from its field once the token is saved.
        passwordField.setText("");
        loginStatusText.setText("");
        showProfile();
        profileStatusText.setText("资料已更新");
        // After a login, the bound card is verified again.
        licenseManager.verifyCloudDirect(new VerifyResultHandler(this, 1));
    }

    public final void onLoginFinished() {
        refreshPage();
    }

    public final void refreshProfile() {
        // With no account, or with a refresh already running, this does nothing.
        if (account == null || profileRefreshing) return;
        profileRefreshing = true;
        profileStatusText.setText("正在刷新资料…");
        // The token is passed along so onProfileResult can tell whether the answer belongs to the
        // account still signed in.
        executor.execute(new AccountTask(this, 1, account.token, null));
    }

    /**
     * AccountTask sends a thrown profile request to ResultTask instead, so this method sees only
     * requests that returned.
     */
    public final void onProfileResult(String token, JSONObject response) {
        profileRefreshing = false;
        // profileRefreshing is cleared first so a later refresh can start; an answer for a token
        // that has since logged out or been replaced is then ignored.
        if (account == null || !account.token.equals(token)) return;
        JSONObject profile = response.optJSONObject("profile");
        // A response without a profile object keeps the stored profile and says so.
        if (profile == null) {
            profileStatusText.setText("账号服务响应异常，请稍后重试；当前显示上次保存的资料");
            return;
        }
        account = new AccountSession(token, profile);
        AccountSession.save(this, account);
        showProfile();
        profileStatusText.setText("资料已更新");
    }

    public final void showProfile() {
        JSONObject p = account == null ? new JSONObject() : account.profile;
        profileText.setText("昵称  " + p.optString("nickname", "—") + "\n等级  " + p.optString("level", "—")
                + "\n会员  " + p.optString("vip", "—"));
    }
}
