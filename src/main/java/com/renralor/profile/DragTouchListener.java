/*
 * Moves the floating overlay with the finger and turns a short tap into a click. ACTION_DOWN
 * records the raw touch point and the window's current layout x/y. ACTION_MOVE marks a drag once
 * summed horizontal and vertical travel passes 8dp, then offsets the start position, clamps it to
 * the screen and pushes it to the window manager. ACTION_UP and ACTION_CANCEL both save the
 * position, and only an undragged ACTION_UP runs the click action.
 */
package com.renralor.profile;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/* ---------------------------- 拖拽 ---------------------------- */
public final class DragTouchListener implements View.OnTouchListener {
    public final FloatingWindow host;
    public final Runnable clickAction;
    public float downRawX, downRawY;
    public int startX, startY;
    public boolean dragged;
    public DragTouchListener(FloatingWindow host, ActionRunnable clickAction) {
        this.host = host; this.clickAction = clickAction;
    }
    @Override public final boolean onTouch(View v, MotionEvent e) {
        if (host.layoutParams == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = e.getRawX(); downRawY = e.getRawY();
                startX = host.layoutParams.x; startY = host.layoutParams.y;
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getRawX() - downRawX;
                float dy = e.getRawY() - downRawY;
                // 拖动阈值 8dp
                float dragPx = host.dp(8);
                if (Math.abs(dx) + Math.abs(dy) > dragPx) dragged = true;
                if (dragged && host.overlayRoot != null) {
                    // Keep the overlay inside the screen bounds
                    Rect bounds = host.getScreenBounds();
                    // Example: start x 900, dx 300, screen width 1080 and overlay width 200 give
                    // min(1200, 880) = 880; negative results clamp to 0.
                    host.layoutParams.x = host.posX = Math.max(0, Math.min(startX + (int) dx, bounds.width() - host.overlayRoot.getWidth()));
                    host.layoutParams.y = host.posY = Math.max(0, Math.min(startY + (int) dy, bounds.height() - host.overlayRoot.getHeight()));
                    host.windowManager.updateViewLayout(host.overlayRoot, host.layoutParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                host.savePosition();
                if (!dragged && clickAction != null) clickAction.run();
                return true;
            case MotionEvent.ACTION_CANCEL:
                host.savePosition();
                return true;
        }
        return true;
    }
}
