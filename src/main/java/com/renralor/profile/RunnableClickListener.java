/*
 * Adapts a Runnable to a view click listener. Mode 0, mode 1 and any other mode all run the action
 * once per click.
 */
package com.renralor.profile;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            default:
                action.run();
                break;
        }
    }
}
