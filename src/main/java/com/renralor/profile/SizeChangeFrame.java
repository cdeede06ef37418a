/*
 * Tracks the frame's last size and, whenever that size really changes, queues a PageTask with
 * argument 1 on this view.
 */
package com.renralor.profile;

import android.content.Context;
import android.widget.FrameLayout;

public final class SizeChangeFrame extends FrameLayout {
    public final MainActivity activity;
    /**
     * The -1 starting values mean the first real size always counts as a change.
     */
    public int width = -1;
    public int height = -1;

    public SizeChangeFrame(final MainActivity act, final Context ctx) {
        super(ctx);
        activity = act;
    }

    @Override
    public final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (newWidth != width || newHeight != height) {
            width = newWidth;
            height = newHeight;
            // Posting delays the task until after the current size change and layout have
            // finished.
            post(new PageTask(this, 1));
        }
    }
}
