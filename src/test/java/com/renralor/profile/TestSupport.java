package com.renralor.profile;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Resets the app's process-wide state between tests and gives the card lease the way tests may. */
final class TestSupport {
    private TestSupport() { }

    static void reset() {
        LicenseManager.instance = null;
        TunnelService.running = false;
        TunnelService.statusJson = "{}";
        TunnelService.statusMessage = "未连接";
        TunnelService.activeSession = null;
        SelfDisplayStore.syncing = false;
        SelfDisplayStore.lastSyncTime = 0;
        SelfDisplayStore.statusMessage = "尚未修改";
    }

    /** Tests begin behind the licence check: a bound card and a started SessionGate session. */
    static LicenseManager grantLease(Context context) {
        LicenseManager manager = LicenseManager.getInstance(context);
        manager.license = new CardSession("CARD-0123456789", "0123456789abcdef0123456789abcdef", 0, "time", "time", 0);
        manager.throttle.startSession(SystemClock.elapsedRealtime(), 0, 0, System.currentTimeMillis() / 1000L);
        return manager;
    }

    /** Lets the executors finish and runs what they posted to the main thread. */
    static void settle(LicenseManager manager) throws Exception {
        for (int i = 0; i < 5; i++) {
            manager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The first TextView under view whose text is text, or null. */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle(long millis) { ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS); }
}
