package com.renralor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    Context context;
    MainActivity activity;
    FloatingWindow window;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // With a device id the re-check fails on the network and is retried, so the lease holds.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TestSupport.grantLease(context);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        window = activity.floatingWindow;
        activity.overlayButton.performClick();
        TestSupport.settle(activity.licenseManager);
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test public void overlaySwitchShowsThePanelAndItsControlsWork() {
        assertTrue(SelfDisplayStore.prefs(context).getBoolean("overlay", false));
        assertNotNull(window.overlayRoot);
        assertTrue(window.expanded);

        window.tabViews[2].performClick();
        assertEquals(2, window.currentTab);
        assertEquals(1, window.pageView.currentTab);
        assertEquals(View.VISIBLE, window.detailScroll.getVisibility());
        assertEquals(0, window.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        TestSupport.findText(window.overlayRoot, "关闭").performClick();
        assertFalse(window.expanded);
        assertEquals(0, window.currentTab);
        assertNull(window.pageView);
        tap(window.overlayRoot);
        assertTrue(window.expanded);
        assertEquals(View.VISIBLE, window.mainScroll.getVisibility());

        TestSupport.findText(window.overlayRoot, "隐藏").performClick();
        TestSupport.idle(100);
        assertNull(window.overlayRoot);
        assertFalse(SelfDisplayStore.prefs(context).getBoolean("overlay", false));
        activity.refreshPage();
        assertEquals("悬浮窗：已关闭", activity.overlayButton.getText().toString());
    }

    static Switch findSwitch(View view) {
        if (view instanceof Switch) return (Switch) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void summarySwitchAndStatusLinesFollowTheirState() {
        findSwitch(window.overlayRoot).setChecked(false);
        assertEquals(View.GONE, window.profileBlock.getVisibility());
        assertFalse(window.prefs.getBoolean("summary", true));

        TunnelService.running = true;
        TunnelService.statusJson = "{\"connected\":true,\"connected_elapsed_ms\":65000,"
                + "\"native\":{\"current_connected\":true,\"tx\":1536,\"rx\":3145728}}";
        TestSupport.idle(1000);
        assertEquals("● 在线", window.lineStatusText.getText().toString());
        assertEquals("1.5 KB", window.uploadText.getText().toString());
        assertEquals("3.0 MB", window.downloadText.getText().toString());
        assertEquals("01:05", window.durationText.getText().toString());
    }

    @Test public void draggingMovesTheBubbleWithoutOpeningIt() {
        TestSupport.findText(window.overlayRoot, "关闭").performClick();
        int x = window.posX, y = window.posY, dx = window.dp(40), dy = window.dp(30);
        window.overlayRoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        window.overlayRoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
        window.overlayRoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
        assertFalse(window.expanded);
        assertEquals(x + dx, window.layoutParams.x);
        assertEquals(y + dy, window.prefs.getInt("y", -1));
    }

    @Test public void panelGoesAwayWhenTheLeaseEnds() {
        activity.licenseManager.license = null;
        TestSupport.idle(1000);
        assertNull(window.overlayRoot);
    }
}
