/*
 * Caps the scroll view's height at 55% of the display height, so a 2000px display allows at most
 * 1100px; with an exact or at-most parent limit, the smaller of the two wins.
 */
package com.renralor.profile;

import android.content.Context;
import android.widget.ScrollView;

public final class HalfScreenScrollView extends ScrollView {
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
        // An UNSPECIFIED size carries no real limit, so only the cap applies; the minimum of 1
        // keeps the height positive.
        final int height = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ?
                Math.max(1, Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec))) :
                Math.max(1, maxHeight);
        // AT_MOST lets shorter content stay shorter than the cap.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    protected HalfScreenScrollView(Context context) {
        super(context);
    }
}
