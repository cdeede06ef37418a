/*
 * Mirrors a toggle's state into the owner's summaryVisible flag, shows or hides profileBlock to
 * match, then persists the state through savePosition.
 */
package com.renralor.profile;

import android.view.View;
import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final FloatingWindow owner;
    public CheckedChangeListener(FloatingWindow owner) { this.owner = owner; }
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        owner.summaryVisible = isChecked;
        owner.profileBlock.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        owner.savePosition();
    }
}
