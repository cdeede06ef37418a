/*
 * One update listener drives four splash animations, picked by mode, and applies each frame's
 * Float value to a SplashView. Mode 0 fades, scales and slides the content in, and mode 1 sets the
 * clamped progress and redraws the bar. Mode 2 fades, shrinks and lifts the content out, and any
 * other mode fades the whole panel. A non-Float animated value throws ClassCastException.
 */
package com.renralor.profile;

import android.animation.ValueAnimator;

public final class PanelAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final SplashView panel;

    public PanelAnimationListener(final SplashView panel, final int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        switch (mode) {
            case 0:
                final float value = (Float) animation.getAnimatedValue();
                panel.content.setAlpha(value);
                // At value 0 the scale is 0.90 with a 24dp downward offset; at 1 the scale is 1.0
                // with no offset.
                final float scale = 0.90f + value * 0.10f;
                panel.content.setScaleX(scale);
                panel.content.setScaleY(scale);
                panel.content.setTranslationY(panel.dp(24) * (1f - value));
                break;
            case 1:
                final float progress = (Float) animation.getAnimatedValue();
                panel.progressBar.progress = Math.max(0f, Math.min(1f, progress));
                panel.progressBar.invalidate();
                break;
            case 2:
                final float closing = (Float) animation.getAnimatedValue();
                panel.content.setAlpha(1f - closing);
                final float shrink = 1f - closing * 0.14f;
                panel.content.setScaleX(shrink);
                panel.content.setScaleY(shrink);
                panel.content.setTranslationY(-panel.dp(90) * closing);
                break;
            default:
                panel.setAlpha(1f - (Float) animation.getAnimatedValue());
                break;
        }

    }
}
