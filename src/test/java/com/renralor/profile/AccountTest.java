/*
 * Robolectric tests drive MainActivity's account login and profile refresh against a stub
 * AccountServer on port 18443, using a test certificate and an accounts file. Each test resets
 * shared state, starts its own server and stops it afterwards. drain alternates between the
 * activity's executor and the main looper, so requests and their UI callbacks finish before the
 * assertions run.
 */
package com.renralor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.account.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AccountServer server;

    /**
     * Shared state is reset before the server starts, so no leftover account or card leaks in from
     * an earlier test.
     */
    @Before public void setUp() throws Exception {
        TestSupport.reset();
        server = AccountServer.start(18443, "target/stub-certs/server.p12", "changeit", "stubs/accounts.json");
    }

    @After public void tearDown() { stopServer(); }

    private void stopServer() {
        // The null check and reset let a test stop the server early, and tearDown then does
        // nothing more.
        if (server != null) server.stop();
        server = null;
    }

    private static void drain(MainActivity activity) throws Exception {
        // Five rounds allow callbacks that queue further work. Each round waits up to 10 s on a
        // no-op task submitted to the executor, then runs the pending main-looper messages.
        for (int i = 0; i < 5; i++) {
            activity.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        // Finishes with any pending licence-manager work.
        TestSupport.settle(activity.licenseManager);
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain(activity);
        // The login form is on the mine tab, so every test opens it first.
        activity.mineTab.performClick();
        return activity;
    }

    private static void login(MainActivity activity, String user, String password) throws Exception {
        activity.userField.setText(user);
        activity.passwordField.setText(password);
        TestSupport.findText(activity.loginForm, "登录").performClick();
        drain(activity);
    }

    /**
     * A good login shows the profile, stores the session, clears the password field and opens the
     * card dialog in key mode.
     */
    @Test public void loginShowsProfileAndAsksForCard() throws Exception {
        MainActivity activity = start();
        login(activity, "demo", "demo123");
        assertEquals(View.VISIBLE, activity.accountPart.getVisibility());
        assertEquals(View.GONE, activity.loginForm.getVisibility());
        assertTrue(activity.profileText.getText().toString().contains("演示玩家"));
        AccountSession stored = AccountSession.load(activity);
        assertNotNull(stored);
        assertEquals("演示玩家", stored.profile.optString("nickname"));
        assertEquals("", activity.passwordField.getText().toString());
        assertFalse(activity.loggingIn);
        assertEquals("账号已登录；请先验证KK卡密", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.keyDialog.isShowing());
        assertTrue(activity.keyDialog.keyMode);
    }

    /**
     * A wrong password leaves the form visible and stores no session.
     */
    @Test public void loginRefusals() throws Exception {
        MainActivity activity = start();
        login(activity, "demo", "wrong");
        assertEquals("账号或密码错误", activity.loginStatusText.getText().toString());
        assertFalse(activity.loggingIn);
        assertNull(AccountSession.load(activity));
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
        // Blank user name (spaces only) or empty password: refused before any request.
        String[][] inputs = {{"   ", "demo123"}, {"demo", ""}};
        for (String[] in : inputs) {
            // The status is cleared first, so the assertion proves this attempt set the message
            // again.
            activity.loginStatusText.setText("");
            login(activity, in[0], in[1]);
            assertEquals("请输入账号和密码", activity.loginStatusText.getText().toString());
            assertFalse(activity.loggingIn);
            assertNull(AccountSession.load(activity));
        }
    }

    @Test public void refreshButtonUpdatesProfile() throws Exception {
        MainActivity activity = start();
        login(activity, "demo", "demo123");
        activity.keyDialog.dismiss();
        // A stale saved profile is replaced by what the service answers for the live token.
        String token = activity.account.token;
        // Swaps in the same token with an old nickname, so only a real refresh can bring back the
        // service's nickname.
        activity.account = new AccountSession(token, new JSONObject().put("nickname", "旧昵称"));
        activity.showProfile();
        TestSupport.findText(activity.accountPart, "刷新资料").performClick();
        // This status is set on click, before any background work runs.
        assertEquals("正在刷新资料…", activity.profileStatusText.getText().toString());
        drain(activity);
        assertEquals("资料已更新", activity.profileStatusText.getText().toString());
        assertTrue(activity.profileText.getText().toString().contains("演示玩家"));
        assertEquals("演示玩家", AccountSession.load(activity).profile.optString("nickname"));
        assertFalse(activity.profileRefreshing);
    }

    @Test public void expiredSessionReturnsToLoginForm() throws Exception {
        // Saved before the activity starts, so the refresh at startup sees this unknown token.
        AccountSession.save(RuntimeEnvironment.getApplication(),
                new AccountSession("unknown-token", new JSONObject().put("nickname", "旧昵称")));
        MainActivity activity = start(); // a stored account is refreshed at start: 401 here
        assertNull(AccountSession.load(activity));
        assertNull(activity.account);
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
        assertEquals(View.GONE, activity.accountPart.getVisibility());
        assertEquals("登录已过期，请重新登录", activity.loginStatusText.getText().toString());
        // An expired login also sends a STOP intent to the tunnel service.
        assertEquals("STOP", shadowOf(activity).getNextStartedService().getAction());
        assertFalse(activity.profileRefreshing);
    }

    @Test public void unreachableServerKeepsSavedProfile() throws Exception {
        MainActivity activity = start();
        login(activity, "demo", "demo123");
        activity.keyDialog.dismiss();
        // With the server stopped, the refresh can only fail on the network.
        stopServer();
        TestSupport.findText(activity.accountPart, "刷新资料").performClick();
        drain(activity);
        String status = activity.profileStatusText.getText().toString();
        // Only the start and end of the message are fixed. The error detail between them may vary.
        assertTrue(status, status.startsWith("无法连接账号服务器"));
        assertTrue(status, status.endsWith("；当前显示上次保存的资料"));
        assertTrue(activity.profileText.getText().toString().contains("演示玩家"));
        assertNotNull(AccountSession.load(activity));
        assertEquals(View.VISIBLE, activity.accountPart.getVisibility());
        assertFalse(activity.profileRefreshing);
    }
}
