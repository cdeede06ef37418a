/*
 * Keeps the linear layout's width no wider than activity.dp(420.0f) and no wider than the space
 * the parent offers.
 */
package com.renralor.profile;

import android.content.Context;
import android.widget.LinearLayout;

public final class MaxWidthLinearLayout extends LinearLayout {
    public final MainActivity activity;

    public MaxWidthLinearLayout(final MainActivity act, final Context ctx) {
        super(ctx);
        activity = act;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int size = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY forces the clamped width, even when the parent's mode was AT_MOST.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(size, activity.dp(420.0f)), MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
