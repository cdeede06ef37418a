/*
 * Builds a dark splash screen: a centred column with the app icon, a bold white title and a thin
 * progress bar. The view is clickable, so touches land on it instead of on whatever lies beneath.
 * content and progressBar are public so other code can move the column and set the bar's progress.
 * The nested Bar paints itself only from its progress field.
 */
package com.renralor.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The start screen: icon, name and a progress bar, animated by PanelAnimationListener.
 */
public final class SplashView extends FrameLayout {
    public final LinearLayout content;
    public final Bar progressBar;
    public final ViewFactory factory;

    public SplashView(Context context) {
        super(context);
        factory = new ViewFactory(context);
        // Opaque background, so nothing behind the splash shows through.
        setBackgroundColor(0xff10161f);
        // A clickable view consumes taps, so the screen below gets no input while the splash is
        // up.
        setClickable(true);
        content = factory.createColumn();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(factory.createAppIcon(72, 22));
        factory.addSpacer(content, 16);
        factory.addSized(content, factory.createText("KK美化", 24, Color.WHITE, true), -2);
        factory.addSpacer(content, 24);
        progressBar = new Bar(context);
        // The bar is 180 dp wide and 4 dp tall. Both sizes go through the factory's dp conversion
        // to pixels.
        content.addView(progressBar, new LinearLayout.LayoutParams(dp(180), dp(4)));
        // -2 is WRAP_CONTENT for both width and height, so the column takes its natural size and
        // Gravity.CENTER places it mid-screen.
        addView(content, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    }

    public final int dp(int value) { return factory.dp(value); }

    /**
     * Draws progress (0–1) as a filled bar over a faint track.
     */
    public static final class Bar extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public float progress;
        public Bar(Context context) { super(context); }
        @Override public final void onDraw(Canvas canvas) {
            // A radius of half the height gives both the track and the fill round ends.
            float radius = getHeight() / 2f;
            paint.setColor(0x33ffffff);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
            paint.setColor(0xff7c4dff);
            // The fill width scales with progress. For example, a 360 px bar at progress 0.5 fills
            // to x = 180. Setting progress does not repaint the bar; it changes only when the view
            // is next invalidated.
            canvas.drawRoundRect(0, 0, getWidth() * progress, getHeight(), radius, radius, paint);
        }
    }
}
