package com.renralor.profile;

public final class ActionRunnable implements Runnable {
    public final FloatingWindow host;
    public final int action;
    public ActionRunnable(FloatingWindow host, int action) {
        this.host = host; this.action = action;
    }
    @Override public final void run() {
        // Case order has no effect: 1 removes the overlay, 0 calls show2(true), and every other
        // value calls show2(false).
        switch (action) {
            case 0:
                host.show2(true);
                break;
            default:
                host.show2(false);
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
