/*
 * Each run copies SelfDisplayStore's status message into the edit view's notice text, calls
 * SelfDisplayStore.sync with false, then reposts itself on the view's main handler one second
 * later.
 */
package com.renralor.profile;

// mode 0: ProfileEditView.refreshTask, once a second while the view is attached
public final class TickRunnable implements Runnable {
    public final ProfileEditView view;
    public final int mode;
    public TickRunnable(ProfileEditView view, int mode) { this.view = view; this.mode = mode; }

    @Override public final void run() {
        ProfileEditView p = view;
        FloatingWindow.setTextIfChanged(p.noticeText, SelfDisplayStore.statusMessage);
        SelfDisplayStore.sync(p.getContext(), false);
        p.mainHandler.postDelayed(this, 1000L);
    }
}
