/*
 * Robolectric tests cover LicenseManager's card handling: dialog validation, heartbeat retries,
 * refused re-verification, the lease window, logout, persistence of card-session.json, applyResult
 * mapping, and dropping stale results. TestSupport grants leases, advances the clock and settles
 * pending manager work. Each test starts from a reset state with the application context.
 */
package com.renralor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    Context context;

    @Before public void setUp() {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test public void verifyingACardInTheKeyDialogShowsTheServiceResult() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.cardButton.performClick();
        KeyDialog dialog = activity.keyDialog;
        // An empty key is refused in the dialog itself.
        dialog.keyInput.setText("");
        dialog.verifyButton.performClick();
        assertEquals("请输入有效的KK卡密", dialog.errorView.getText().toString());

        dialog.keyInput.setText("KK-CARD-2026");
        dialog.verifyButton.performClick();
        // The button stays disabled while a verification is in flight and comes back once the
        // result arrives.
        assertFalse(dialog.verifyButton.isEnabled());
        TestSupport.settle(activity.licenseManager);
        // No ANDROID_ID on this host: verifyCard refuses before any network call.
        assertEquals("无法读取设备标识，请重启应用", dialog.errorView.getText().toString());
        assertTrue(dialog.verifyButton.isEnabled());
        assertFalse(activity.licenseManager.isLeaseValid());
        // The attempt log in t3-status.json records the failed activate attempt as not accepted.
        JSONObject status = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), "t3-status.json").toPath()), "UTF-8"));
        JSONObject attempt = status.getJSONArray("attempts").getJSONObject(0);
        assertEquals("activate", attempt.getString("operation"));
        assertFalse(attempt.getBoolean("api_accepted"));
    }

    @Test public void heartbeatRetriesNetworkFailuresThreeTimesThenEndsTheLease() throws Exception {
        // With a device id set, verification gets past the device check, so the failures that
        // follow come from the network.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        LicenseManager manager = TestSupport.grantLease(context);
        manager.scheduleRetry();
        // Each 30 s tick runs one retry. The first two keep the lease with a retry message, and
        // the third ends it.
        for (int i = 1; i <= 2; i++) {
            TestSupport.idle(30_000);
            TestSupport.settle(manager);
            assertEquals("验证服务暂时不可达，正在重试", manager.statusText);
            assertTrue(manager.isLeaseValid());
        }
        TestSupport.idle(30_000);
        TestSupport.settle(manager);
        assertEquals("无法完成卡密验证，请检查网络或稍后重试", manager.statusText);
        assertFalse(manager.isLeaseValid());
        // The card itself stays bound after a network failure.
        assertEquals("CARD-0123456789", manager.license.card);
    }

    @Test public void aRefusedReverificationDropsTheTokenButKeepsTheCard() throws Exception {
        LicenseManager manager = TestSupport.grantLease(context);
        // The refusal clears the token in memory, while the card saved on disk stays.
        manager.verifyCloudDirect(null);
        TestSupport.settle(manager);
        assertFalse(manager.isLeaseValid());
        assertEquals("", manager.license.token);
        assertEquals("CARD-0123456789", CardSession.load(context).card);
    }

    @Test public void leaseEndsWithTheSessionWindow() {
        LicenseManager manager = TestSupport.grantLease(context);
        assertTrue(manager.isLeaseValid());
        // After 180 s on the idle clock, the lease that grantLease gave no longer counts as valid.
        TestSupport.idle(180_000);
        assertFalse(manager.isLeaseValid());
    }

    @Test public void logoutClearsTheCardAndTheLease() throws Exception {
        LicenseManager manager = TestSupport.grantLease(context);
        // The card is saved so that logout has a stored file to remove.
        CardSession.save(context, manager.license);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.cardButton.performClick();
        // The logout button is found by its label inside the dialog window.
        TestSupport.findText(activity.keyDialog.getWindow().getDecorView(), "退出卡密").performClick();
        TestSupport.settle(manager);
        assertNull(manager.license);
        assertNull(CardSession.load(context));
        assertFalse(manager.isLeaseValid());
        assertEquals("已退出卡密", manager.statusText);
    }

    @Test public void cardStateSurvivesARestartAndAnUnreadableOneIsCleared() throws Exception {
        // A count card with 7 uses is written to disk, so a new manager should load it.
        CardSession.save(context, new CardSession("KK-1", "tok", 0, "single", "single", 7));
        LicenseManager restarted = new LicenseManager(context);
        assertEquals("KK-1", restarted.license.card);
        assertEquals(7, restarted.license.count);

        // Overwriting the file with invalid JSON makes the next manager discard it and set a
        // status message.
        try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), "card-session.json"))) {
            output.write("{broken".getBytes("UTF-8"));
        }
        LicenseManager broken = new LicenseManager(context);
        assertNull(broken.license);
        assertEquals("卡密登录信息无法读取，请重新验证", broken.statusText);
        assertNull(CardSession.load(context));
    }

    @Test public void applyResultMapsANewCardAndRefusesAnExpiredOne() throws Exception {
        LicenseManager manager = LicenseManager.getInstance(context);
        // Times are in seconds, matching ValidationResult's serverTime and expiresAt.
        long now = System.currentTimeMillis() / 1000L;
        CardSession typed = new CardSession("KK-2", "", 0, "", "", 0);
        manager.applyResult(new ValidationResult(true, false, false, "ok", "sig", 0, "single", 5, now, 200), typed, true, "activate", 0);
        assertTrue(manager.isLeaseValid());
        assertEquals("single", manager.license.kind);
        assertEquals(5, manager.license.count);
        assertEquals("sig", CardSession.load(context).token);

        // An expiry ten seconds before serverTime is refused and leaves no valid lease.
        manager.applyResult(new ValidationResult(true, false, false, "ok", "sig", now - 10, "time", 0, now, 200), typed, true, "activate", 0);
        assertEquals("卡密已到期，请更换或续费", manager.statusText);
        assertFalse(manager.isLeaseValid());
    }

    @Test public void aResultOfAnOlderAttemptIsDropped() {
        LicenseManager manager = LicenseManager.getInstance(context);
        // The request captures the current attempt counter, and the next line's increment makes it
        // stale.
        VerifyRequest stale = new VerifyRequest(manager, "KK-3", "", manager.attemptCounter);
        manager.attemptCounter++;
        // With a result already set, run skips the network branch and goes straight to the counter
        // check, which drops it.
        stale.result = new ValidationResult(true, false, false, "ok", "sig", 0, "time", 0, System.currentTimeMillis() / 1000L, 200);
        stale.run();
        assertNull(manager.license);
    }
}
