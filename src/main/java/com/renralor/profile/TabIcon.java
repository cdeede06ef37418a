/*
 * Draws a small outline icon on a 24x24 grid, scaled to whatever size the view is given. It paints
 * a house when iconType is 0 and a person for any other value, using round-capped 1.8-unit
 * strokes.
 */
package com.renralor.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class TabIcon extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int iconType;
    public final int color;

    public TabIcon(final Context ctx, final int type, int c) {
        super(ctx);
        iconType = type;
        color = c;
        // The icon is purely decorative, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Drawn on a 24x24 grid scaled to the view size
        canvas.scale(getWidth() / 24.0f, getHeight() / 24.0f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (iconType == 0) {
            // House outline
            Path house = new Path();
            house.moveTo(3, 10);
            house.lineTo(12, 3);
            house.lineTo(21, 10);
            // A second moveTo starts the walls as their own subpath, separate from the roof. The
            // walls step in from x 10 to 14 down to y 14 to form the door.
            house.moveTo(5, 9);
            house.lineTo(5, 21);
            house.lineTo(10, 21);
            house.lineTo(10, 14);
            house.lineTo(14,14);
            house.lineTo(14,21);
            house.lineTo(19,21);
            house.lineTo(19, 9);
            canvas.drawPath(house, paint);
        } else {
            // Person outline: head and shoulders
            canvas.drawCircle(12, 7, 4, paint);
            // The oval spans y 13 to 27, but the sweep from 180 to 360 degrees draws only its
            // upper half, so the shoulders end at y 20.
            canvas.drawArc(new RectF(4f,13f,20f,27f), 180, 180, false, paint);
        }
        // Undoes the scale so it does not carry over into later drawing on this canvas.
        canvas.restore();
    }
}
