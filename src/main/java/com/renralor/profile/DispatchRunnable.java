package com.renralor.profile;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/* ===================== Runnable 派发 ===================== */
// mode 0: switch the overlay tab; any other mode: fetch the server message and hand it to MainActivity
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;

    public DispatchRunnable(Object target, int index, int mode) { this.mode = mode; this.target = target; this.index = index; }

    @Override
    public final void run() {
        final int idx = index;
        switch (mode) {

        // target must be a FloatingWindow here and a MainActivity in the default branch; otherwise
        // the cast throws.
        case 0: {
            final FloatingWindow w = (FloatingWindow) target;
            // Re-tap on the current tab is a no-op
            if (idx == w.currentTab) return;
            // While the overlay is missing or collapsed the switch is ignored and currentTab stays
            // unchanged.
            if (w.overlayRoot == null || !w.expanded) return;

            // Drop the IME (which may still be open) and clear edit focus.
            final InputMethodManager imm = (InputMethodManager) w.themedContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(w.overlayRoot.getWindowToken(), 0);
            w.overlayRoot.clearFocus();
            w.overlayRoot.requestFocus();

            // Recolor the tab strip
            w.currentTab = idx;
            for (int i = 0; i < w.tabViews.length; i++) {
                w.factory.styleButton(w.tabViews[i], i == idx);
            }
            // Overlay tabs 1–3 map to page tabs 0–2. Tab 0 is the main scroll and leaves the page
            // untouched.
            if (idx > 0) {
                w.pageView.showTab(Math.max(0, Math.min(2, idx - 1)));
                w.detailScroll.scrollTo(0, 0);
            }

            // Swap the visible mainScroll
            w.mainScroll.setVisibility(idx == 0 ? View.VISIBLE : View.GONE);
            w.detailScroll.setVisibility(idx == 0 ? View.GONE : View.VISIBLE);

            // Only the detail pages take focus, so their text fields can receive input.
            int newFlags = (idx == 0 ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : 0) | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // This replaces the whole flag set, clearing any other flag on layoutParams. The
            // window is updated only when the flags actually change.
            if (w.layoutParams.flags != newFlags) {
                w.layoutParams.flags = newFlags;
                w.windowManager.updateViewLayout(w.overlayRoot, w.layoutParams);
            }
            w.updateStatus();
            return;
        }

        default: {
            final MainActivity activity = (MainActivity) target;
            String message = null; // null = no usable message
            try {
                // Any failure, including LinkageError, leaves message null, but SessionUpdater is
                // still posted, so a result is always delivered.
                Account acct = CardVerifier.postVerifyRequest(1, new LinkedHashMap<>());
                JSONObject data = acct.data;
                if (CardVerifier.resultCode(data) == 200) {
                    Object msg = data.opt("msg");
                    // A non-string or a message over 32768 chars is dropped. CRLF and lone CR
                    // become LF before trimming.
                    if (msg instanceof String && ((String) msg).length() <= 32768) {
                        message = ((String) msg).replace("\r\n", "\n").replace('\r', '\n').trim();
                    }
                }
            } catch (Exception | LinkageError ignored) {
            }
            activity.mainHandler.post(new SessionUpdater(idx, message, activity));
            return;
        }
        }
    }
}
