package com.renralor.profile;

// mode 0: the heartbeat (LicenseManager.retryTask); any other mode: log out of the card
public final class KeyTask implements Runnable {
    public final LicenseManager manager;
    public final int mode;
    public KeyTask(LicenseManager manager, int mode) { this.manager = manager; this.mode = mode; }

    @Override public final void run() {
        LicenseManager m = manager;
        switch (mode) {
            case 0: m.verifyCloudDirect(null); break;
            default: {
                CardSession.clearStored(m.context);
                m.license = null;
                m.throttle.reset();
                m.handler.removeCallbacks(m.retryTask);
                // A verification still running belongs to the old card and is dropped.
                m.attemptCounter++;
                m.finishVerify("已退出卡密", false);
                break;
            }
        }
    }
}
