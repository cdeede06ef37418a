package com.renralor.profile;

import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;
import android.util.Log;

import hev.htproxy.TProxyService;
import org.example.selfvpn.NativeBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class TunnelStartTask implements Runnable {

    public final TunnelService service;
    public final Intent intent;
    public final int startId;
    public final long generation;

    public TunnelStartTask(int startId, long generation, Intent intent, TunnelService service) {
        this.service = service;
        this.intent = intent;
        this.startId = startId;
        this.generation = generation;
    }

    @Override
    public final void run() {
        if (service.destroyed || TunnelService.sessionCounter.get() != generation) return;
        TunnelSession previous = service.currentSession;
        if (previous != null) service.teardownSession(previous);
        TunnelSession session = new TunnelSession(generation, startId,
                intent.getBooleanExtra("test", true));
        service.currentSession = session;
        File sessionFile = new File(service.getFilesDir(), "session-" + generation + ".json");
        try {
            if (!session.testMode) {
                synchronized (TunnelService.statusLock) {
                    service.checkSessionValid(session);
                    TunnelService.activeSessionId = session.id;
                }
            }
            if (session.testMode) {
                new File(service.getFilesDir(), "selftest-result.json").delete();
            }
            service.markStage(session, "credentials");
            JSONObject device = session.testMode ? null : CardVerifier.loadDeviceConfig(service);
            if (device != null) {
                session.managedByService = true;
                session.sessionSeconds = 0;
                session.expiryDeadline = Long.MAX_VALUE;
                session.hardDeadline = Long.MAX_VALUE;
                session.sessionToken = new JSONObject()
                        .put("device_id", device.getString("device_id"))
                        .put("device_token", device.getString("device_token"))
                        .toString();
                session.serverAddress = device.getString("server");
                session.serverName = device.getString("name");
            } else if (!session.testMode) {
                session.managedByService = true;
                session.autoRenew = true;
                session.sessionSeconds = 0;
                session.expiryDeadline = Long.MAX_VALUE;
                session.hardDeadline = Long.MAX_VALUE;
                session.serverAddress = "203.0.113.1:8443";
                session.serverName = "203.0.113.1";
            } else {
                if (!new File(service.getFilesDir(), "session.json").renameTo(sessionFile)) {
                    throw new IOException("请先导入设备配置");
                }
                JSONObject payload;
                try (InputStream input = new FileInputStream(sessionFile)) {
                    payload = new JSONObject(new String(
                            TunnelService.readBounded(input, 16384), "UTF-8"));
                }
                // 仅检查票据与签名是否存在
                payload.getString("ticket");
                payload.getString("signature");
                session.sessionSeconds = payload.optInt("client_session_seconds", 300);
                if (session.sessionSeconds < 60 || session.sessionSeconds > 3600) {
                    throw new IOException("client_session_seconds must be 60..3600");
                }
                TunnelService.applyReconnectTickets(session, payload);
                session.serverAddress = intent.getStringExtra("server");
                session.serverName = intent.getStringExtra("name");
            }
            if (session.serverAddress == null || session.serverName == null
                    || session.serverName.isEmpty()) {
                throw new IOException("server settings missing");
            }
            if (!session.testMode) {
                service.getPackageManager().getPackageInfo(
                        "com.tencent.tmgp.codev", 0);
            }
            try (InputStream input = service.getAssets().open("ca.pem")) {
                session.caPem = new String(
                        TunnelService.readBounded(input, 32768), "UTF-8");
            }
            session.expiryTask = new MonitorTask(service, session, 1);
            if (!session.managedByService) {
                service.mainHandler.postDelayed(session.expiryTask,
                        Math.max(0L, session.expiryDeadline - SystemClock.elapsedRealtime()));
            }
            synchronized (TunnelService.statusLock) {
                service.checkSessionValid(session);
                TunnelSession previousActive = TunnelService.activeSession;
                if (previousActive != null && previousActive != session) {
                    TProxyService.TProxyStopService();
                    NativeBridge.stop();
                }
                TunnelService.activeSession = session;
                service.markStage(session, "quic_auth");
                JSONObject config = service.connectWithRetry(session);
                sessionFile.delete();
                service.markStage(session, "tun_start");
                VpnService.Builder builder = service.new Builder()
                        .setSession(session.testMode ? "自有隧道完整自检" : "无畏契约自有隧道")
                        .setMtu(1280)
                        .addAddress("198.18.0.2", 32)
                        .addRoute("0.0.0.0", 0)
                        .addDnsServer("198.18.0.53");
                builder.addAllowedApplication(session.testMode
                        ? service.getPackageName() : "com.tencent.tmgp.codev");
                session.vpnInterface = builder.establish();
                if (session.vpnInterface == null) {
                    throw new IOException("VPN permission revoked");
                }
                session.configFile = new File(service.getFilesDir(), "tun-" + generation + ".yml");
                service.startTun(session, config);
            }
            service.checkSessionValid(session);
            session.lastActivity = SystemClock.elapsedRealtime();
            TunnelService.statusMessage = session.testMode
                    ? "VPN 已建立，正在执行完整 TUN 自检…"
                    : session.managedByService ? "已连接自有服务器，外观选择自动保存。"
                    : "游戏 IPv4 已接入自有隧道，等待流量；本次最多 "
                    + session.sessionSeconds + " 秒。";
            service.showNotification(session.managedByService
                    ? "已连接 · 自动重连已开启"
                    : "本次最多 " + session.sessionSeconds + " 秒，票据到期则提前停止");
            session.monitorThread = new Thread(new MonitorTask(service, session, 2),
                    "vpn-monitor-" + generation);
            session.monitorThread.start();
            if (!session.testMode) service.mainHandler.post(new MonitorTask(service, session, 3));
        } catch (Exception e) {
            if (service.isSessionCurrent(session)) {
                if (session.testMode) {
                    service.writeSelfTestResult(session, false, e.getMessage());
                } else {
                    session.failureStage = "start_failure";
                    session.failureType = e.getClass().getSimpleName();
                    service.writeGameStatus(session, "ended", true, null);
                }
                String message = "连接失败：" + e.getMessage();
                Log.e("KKTunnel", message);
                TunnelService.statusMessage = message;
            }
            service.teardownSession(session);
            if (TunnelService.sessionCounter.get() == generation) {
                service.connecting = false;
                TunnelService.running = false;
                service.stopForeground(TunnelService.STOP_FOREGROUND_REMOVE);
                service.stopSelfResult(startId);
            }
        } finally {
            sessionFile.delete();
        }
    }
}
