/*
 * Runs the tunnel's timed and background checks for one TunnelSession, each guarded by
 * isSessionCurrent so that a replaced session stops acting. The monitor loop polls
 * NativeBridge.status once a second, publishes status, and hands a lost link or a thrown error to
 * ResultTask on the main handler. The remaining mode records the connected state and syncs
 * SelfDisplayStore.
 */
package com.renralor.profile;

import android.os.SystemClock;

import org.example.selfvpn.NativeBridge;
import org.json.JSONObject;

// mode 1: end the session at its expiry deadline; 2: the monitor thread; 3: the main-thread step
// after a managed connect
public final class MonitorTask implements Runnable {
    public final TunnelService service;
    public final TunnelSession session;
    public final int mode;

    public MonitorTask(TunnelService service, TunnelSession session, int mode) {
        this.service = service; this.session = session; this.mode = mode;
    }

    @Override public final void run() {
        switch (mode) {
            case 1:
                if (service.isSessionCurrent(session)) service.stopVpn("本次连接已到期", session.startId, "expired");
                break;
            case 2: {
                // Starting at -1 means the first poll's byte total differs, so the first poll
                // records activity.
                long lastBytes = -1;
                boolean selfTestWritten = false;
                try {
                    // Ends when the session is cancelled or replaced; both conditions are checked
                    // once per second, between sleeps.
                    while (!session.cancelled && service.isSessionCurrent(session)) {
                        JSONObject nativeStatus = new JSONObject(NativeBridge.status());
                        service.publishStatus(session);
                        // optBoolean gives false when the key is absent, so a status without
                        // current_connected set to true counts as a lost link.
                        if (!nativeStatus.optBoolean("current_connected")) {
                            session.failureStage = "tunnel_lost";
                            service.writeGameStatus(session, "ended", true, nativeStatus);
                            service.mainHandler.post(new ResultTask(service, session, "连接已断开", 2));
                            return;
                        }
                        long bytes = nativeStatus.optLong("tx") + nativeStatus.optLong("rx");
                        // lastActivity moves only when the traffic counters change, while lastSeen
                        // moves on every poll.
                        if (bytes != lastBytes) {
                            lastBytes = bytes;
                            session.lastActivity = SystemClock.elapsedRealtime();
                        }
                        session.lastSeen = SystemClock.elapsedRealtime();
                        session.heartbeatCount++;
                        // The self-test result is written once per monitor run, on the first
                        // successful poll.
                        if (session.testMode && !selfTestWritten) {
                            selfTestWritten = true;
                            service.writeSelfTestResult(session, true, "自检通过");
                            TunnelService.statusMessage = "自检通过，VPN 与 TUN 正常";
                        }
                        Thread.sleep(1000L);
                    }
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    // Interruption ends the loop quietly; any other error, such as status text
                    // that isn't valid JSON, is reported as a connection failure.
                    service.mainHandler.post(new ResultTask(service, session, "连接失败：" + e.getMessage(), 2));
                }
                break;
            }
            default:
                if (!service.isSessionCurrent(session)) return;
                service.writeGameStatus(session, "connected", false, null);
                SelfDisplayStore.sync(service, true);
                break;
        }
    }
}
