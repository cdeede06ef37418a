package com.renralor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void setUp() { TestSupport.reset(); }

    @Test public void startShowsSplashThenHomePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.splash);
        TestSupport.idle(2500);
        assertNull(activity.splash);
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
        assertNull(activity.pendingAction);
        assertTrue(activity.keyDialog.isShowing());
        assertTrue(activity.keyDialog.keyMode);
    }
}
