package com.renralor.profile;

// mode 1: the root frame changed size (target is the SizeChangeFrame); every other mode acts on
// the MainActivity: 0 refresh (once a second while resumed), 2 connect or disconnect, 3 overlay
// switch, 4 overlay on, 5 connect, 6 首页, 7 我的, 8 log in, 9 refresh the profile, 10 remove the
// splash, 11 open the key dialog
public final class PageTask implements Runnable {
    public final Object target;
    public final int mode;
    public PageTask(Object target, int mode) { this.target = target; this.mode = mode; }

    @Override public final void run() {
        if (mode == 1) {
            SizeChangeFrame frame = (SizeChangeFrame) target;
            MainActivity.wideLayout = frame.width >= frame.activity.dp(600f);
            frame.requestLayout();
            return;
        }
        MainActivity main = (MainActivity) target;
        switch (mode) {
            case 0:
                main.refreshPage();
                main.mainHandler.removeCallbacks(this);
                if (main.resumed) main.mainHandler.postDelayed(this, 1000L);
                break;
            case 2: main.onConnectTapped(); break;
            case 3: main.onOverlayTapped(); break;
            case 4: main.enableOverlay(); break;
            case 5: main.connect(); break;
            case 6: main.showPage(0); break;
            case 7: main.showPage(1); break;
            case 8: main.login(); break;
            case 9: main.refreshProfile(); break;
            case 10: main.removeSplash(); break;
            default: main.openKeyDialog(main.licenseManager.license == null); break;
        }
    }
}
