package com.renralor.profile;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final FloatingWindow owner;
    public CheckedChangeListener(FloatingWindow owner) { this.owner = owner; }
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FloatingWindow w = this.owner;
        // summaryVisible is set before savePosition runs, so that call sees the new value.
        w.summaryVisible = isChecked;
        w.profileBlock.setVisibility(isChecked ? android.view.View.VISIBLE : android.view.View.GONE);
        w.savePosition();
    }
}
