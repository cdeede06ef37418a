/*
 * Builds views in code for screens such as KeyDialog: layouts, text, buttons, backgrounds and the
 * app icon, with every size given in dp and converted through the context's display density.
 * Buttons get a ripple over either a white rounded shape or the shared gradient border, and they
 * run their Runnable on click through RunnableClickListener.
 */
package com.renralor.profile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewFactory {
    public final Context context;

    public ViewFactory(Context context) { this.context = context; }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(context);
        // The orientation stays at the default horizontal, and children are centred vertically.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final LinearLayout createCard() {
        LinearLayout layout = createColumn();
        layout.setPadding(dp(14), dp(12), dp(14), dp(12));
        layout.setBackground(createBorderBackground());
        return layout;
    }

    public final TextView createText(String text, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Tabular digits keep numbers the same width, so counts and times do not shift.
        view.setFontFeatureSettings("tnum");
        return view;
    }

    public final TextView createButton(String text, boolean primary, Runnable action) {
        // Primary buttons get purple text; styleButton sets the same colour again.
        TextView button = createText(text, 13, primary ? 0xff7c4dff : Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), dp(9), dp(10), dp(9));
        button.setMinHeight(dp(42));
        button.setContentDescription(text);
        styleButton(button, primary);
        button.setOnClickListener(new RunnableClickListener(action, 0));
        return button;
    }

    public final void styleButton(TextView button, boolean primary) {
        button.setTextColor(primary ? 0xff7c4dff : Color.WHITE);
        button.setSelected(primary);
        // With a null mask the ripple is clipped to the background layer, so it follows the
        // rounded shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x35ffffff), primary ? createRoundedBackground(Color.WHITE, 22) : createBorderBackground(), null));
    }

    public final GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public final RoundGradientDrawable createBorderBackground() {
        // The fill fades from alpha 0x33 (51/255) white to alpha 0x12 (18/255) white.
        return new RoundGradientDrawable(dp(14), new int[]{0x33ffffff, 0x12ffffff}, dp(1));
    }

    public final ImageView createAppIcon(int size, int radius) {
        ImageView icon = new ImageView(context);
        // The icon is looked up by name at runtime instead of through the generated R class.
        int resourceId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        icon.setImageResource(resourceId);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setBackground(createRoundedBackground(Color.WHITE, radius));
        // Clipping to the white rounded background crops the image to its corner radius.
        icon.setClipToOutline(true);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return icon;
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.625 is 36.75, so 37px.
     */
    public final int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    public final void addSpacer(LinearLayout layout, int height) { addSized(layout, new View(context), height); }
    // Non-negative heights are in dp; negative values are passed through as layout constants.
    public final void addSized(LinearLayout layout, View view, int height) {
        // At density 3, 48 gives 144px, while -2 stays WRAP_CONTENT and -1 stays MATCH_PARENT.
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height >= 0 ? dp(height) : height));
    }
}
