package com.renralor.profile;

public final class ActionRunnable implements Runnable {
    public final FloatingWindow host;
    public final int action;
    public ActionRunnable(FloatingWindow host, int action) {
        this.host = host; this.action = action;
    }
    @Override public final void run() {
        // Case order has no effect: 1 removes the overlay, 0 calls showOnHomeTab(true), and every other
        // value calls showOnHomeTab(false).
        switch (action) {
            case 0:
                host.showOnHomeTab(true);
                break;
            default:
                host.showOnHomeTab(false);
                break;
            case 1:
                // The flag is written before removal; apply() commits it asynchronously.
                SelfDisplayStore.prefs(host.themedContext).edit().putBoolean("overlay", false).apply();
                host.removeOverlay();
                // 关浮窗了
                break;
        }
    }
}
