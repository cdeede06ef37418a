/*
 * ScrollView that caps its measured size by mode: a nonzero mode caps the width for a MainActivity
 * owner, and zero caps the height for a KeyDialog owner.
 */
package com.renralor.profile;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class ScrollLimitView extends ScrollView {
    public final int mode;
    public final Object owner;
    public ScrollLimitView(Object owner, Context context, int mode) {
        super(context);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mode != 0) {
            int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            MainActivity activity = (MainActivity) owner;
            int maxElementWidth = activity.dp(520.0f);
            // At density 2, a 1200px parent gets exactly min(1200, 1040) = 1040px.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(maxWidth, maxElementWidth), View.MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            KeyDialog dialog = (KeyDialog) owner;
            int availableHeight = dialog.activity.getResources().getDisplayMetrics().heightPixels - dialog.factory.dp(64);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int maxHeight = availableHeight;
            // An UNSPECIFIED parent size carries no limit, so only the screen bound applies.
            if (heightMode != View.MeasureSpec.UNSPECIFIED) {
                maxHeight = Math.min(availableHeight, View.MeasureSpec.getSize(heightMeasureSpec));
            }
            int minHeight = dialog.factory.dp(160.0f);
            // The 160dp floor wins even when less space is offered.
            maxHeight = Math.max(minHeight, maxHeight);
            // AT_MOST lets short content shrink while taller content scrolls; on an 800px screen
            // at density 2 with room to spare, max(320, 672) gives 672px.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        }
    }
}
