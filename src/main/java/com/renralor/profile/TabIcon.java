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
        // Decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Drawn on a 24x24 grid scaled to the view size
        canvas.scale(getWidth() / 24.0f, getHeight() / 24.0f);
        Paint p1 = paint;
        p1.setColor(color);
        p1.setStyle(Paint.Style.STROKE);
        // Grid units, so the stroke scales: 1.8 on a 48 px view is 3.6 px.
        p1.setStrokeWidth(1.8f);
        p1.setStrokeCap(Paint.Cap.ROUND);
        p1.setStrokeJoin(Paint.Join.ROUND);
        // Any type other than 0 draws the person.
        if (iconType == 0) {
            // House outline
            Path chat = new Path();
            chat.moveTo(3, 10);
            chat.lineTo(12, 3);
            chat.lineTo(21, 10);
            // A new stroke, so the walls stay apart from the roof line.
            chat.moveTo(5, 9);
            chat.lineTo(5, 21);
            chat.lineTo(10, 21);
            chat.lineTo(10, 14);
            chat.lineTo(14,14);
            chat.lineTo(14,21);
            chat.lineTo(19,21);
            chat.lineTo(19, 9);
            canvas.drawPath(chat, p1);
        } else {
            // Person outline: head and shoulders
            canvas.drawCircle(12, 7, 4, p1);
            // Sweeping 180° from the left end draws the oval's upper half, from y 13 to 20.
            canvas.drawArc(new RectF(4f,13f,20f,27f), 180, 180, false, p1);
        }
        canvas.restore();
    }
}
