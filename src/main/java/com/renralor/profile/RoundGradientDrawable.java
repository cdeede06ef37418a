/*
 * Paints a rounded rectangle filled with a corner-to-corner gradient and edged by a top-to-bottom
 * white gradient stroke. It also reports a matching rounded outline so views can clip to it.
 */
package com.renralor.profile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class RoundGradientDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float cornerRadius;
    public final int[] colors;
    public final float strokeWidth;

    public RoundGradientDrawable(float cornerRadius, int[] colors, float strokeWidth) {
        this.cornerRadius = cornerRadius;
        this.colors = colors;
        this.strokeWidth = strokeWidth;
    }

    @Override public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // bounds: a 2px stroke insets 1px per side.
        rect.inset(strokeWidth / 2f, strokeWidth / 2f);

        paint.setStyle(Paint.Style.FILL);
        // Null positions spread the colours evenly along the diagonal.
        paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // The border fades from more opaque white at the top to fainter white at the bottom.
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, 0xb3ffffff, 0x38ffffff, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setShader(null);
    }

    @Override public final void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public final void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The outline uses the full bounds, not the inset rect.
     */
    @Override public final void getOutline(Outline outline) { outline.setRoundRect(getBounds(), cornerRadius); }
}
