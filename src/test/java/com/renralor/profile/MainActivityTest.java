/*
 * Robolectric tests check MainActivity's screens: the splash then home page, the connect flow with
 * and without a card, server notices, the wide-layout switch, the primary button's colours and
 * HalfScreenScrollView's height cap. Each test resets shared state first. Clock advances through
 * TestSupport.idle let delayed main-thread work run.
 */
package com.renralor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void setUp() { TestSupport.reset(); }

    @Test public void startShowsSplashThenHomePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.splash);
        // 2.5 s of clock time lets the splash finish and remove itself.
        TestSupport.idle(2500);
        assertNull(activity.splash);
        assertFalse(MainActivity.wideLayout);
        assertEquals(View.VISIBLE, activity.homePage.getVisibility());
        assertEquals(View.GONE, activity.minePage.getVisibility());
        assertEquals("○ 请先验证KK卡密", activity.cardStatusText.getText().toString());
        activity.mineTab.performClick();
        assertEquals(View.VISIBLE, activity.minePage.getVisibility());
    }

    @Test public void connectWithoutCardOpensKeyDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.connectButton.performClick();
        TestSupport.settle(activity.licenseManager);
        // Without a card, connect leaves no pending action and opens the key dialog in key mode.
        assertNull(activity.pendingAction);
        assertTrue(activity.keyDialog.isShowing());
        assertTrue(activity.keyDialog.keyMode);
    }

    @Test public void connectWithAValidCardAsksForTheVpnThenStartsTheTunnel() throws Exception {
        // A device id and a granted lease let the connect click go on to the VPN permission
        // request.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TestSupport.grantLease(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.connectButton.performClick();
        TestSupport.settle(activity.licenseManager);
        Intent prepare = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(prepare);
        // Returning RESULT_OK for the prepare intent is what starts TunnelService.
        shadowOf(activity).receiveResult(prepare, Activity.RESULT_OK, null);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(TunnelService.class.getName(), service.getComponent().getClassName());
        // The default of true proves the extra was actually set to false.
        assertFalse(service.getBooleanExtra("test", true));
    }

    @Test public void serverNoticeShowsOnlyACurrentNonEmptyMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null message at the current index and a message at an older index both show no dialog.
        new SessionUpdater(activity.noticeIndex, null, activity).run();
        new SessionUpdater(activity.noticeIndex - 1, "旧公告", activity).run();
        assertNull(activity.openDialog);
        new SessionUpdater(activity.noticeIndex, "维护通知", activity).run();
        assertTrue(activity.openDialog.isShowing());
        activity.openDialog.dismiss();
        // A short idle lets the dismissal callback clear openDialog.
        TestSupport.idle(10);
        assertNull(activity.openDialog);
    }

    /**
     * A 700 dp wide, 400 dp tall window.
     */
    @Test @Config(qualifiers = "w700dp-h400dp") public void aWideWindowSwitchesToTheWideLayout() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle(10);
        assertTrue(MainActivity.wideLayout);
    }

    @Test public void primaryButtonTextStandsOutOnItsWhiteFill() {
        TextView connect = Robolectric.buildActivity(MainActivity.class).setup().get().connectButton;
        // Layer 0 of the ripple is the white fill behind the purple text.
        GradientDrawable fill = (GradientDrawable) ((RippleDrawable) connect.getBackground()).getDrawable(0);
        assertEquals(Color.WHITE, fill.getColor().getDefaultColor());
        assertEquals(0xff7c4dff, connect.getCurrentTextColor());
    }

    @Test public void halfScreenScrollViewCapsItsHeightAt55PercentOfTheDisplay() {
        HalfScreenScrollView view = new HalfScreenScrollView(RuntimeEnvironment.getApplication());
        int height = view.getResources().getDisplayMetrics().heightPixels;
        View content = new View(RuntimeEnvironment.getApplication());
        // Content twice the display height forces the cap to apply.
        content.setMinimumHeight(height * 2);
        view.addView(content);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // The cap is 55% of the display height, cast down to int. For example, 800 px gives 440.
        assertEquals((int) (height * 0.55f), view.getMeasuredHeight());
    }
}
