/*
 * Keeps at most one tunnel session current by using sessionCounter as a generation number: start,
 * stop and destroy each increment it, and isSessionCurrent and checkSessionValid reject any
 * session whose id no longer matches. The helpers below build the tunnel for a TunnelSession. They
 * start the native core with retries, write a proxy config and hand the VPN interface's fd to
 * TProxyService, then publish a status JSON. Static volatile fields carry running state, status
 * text and the active session to other classes. teardownSession undoes a session under statusLock.
 * The JSON reports go to the app's files directory through AtomicFile.
 */
package com.renralor.profile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import hev.htproxy.TProxyService;
import org.example.selfvpn.NativeBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN service: each start runs TunnelStartTask on its own thread, each stop hands the teardown
 * to SessionStopTask on the main thread.
 */
public final class TunnelService extends VpnService {
    /**
     * Generation number. A session stays current only while its id equals this value, so any later
     * increment makes older starts and monitors fail their next check.
     */
    public static final AtomicLong sessionCounter = new AtomicLong();
    /**
     * teardownSession holds this lock, so the stopped flag and the active-session fields are never
     * changed by two teardowns at once.
     */
    public static final Object statusLock = new Object();
    /**
     * Holds "{}" whenever no session is active. publishStatus replaces it, and teardown of the
     * active session resets it.
     */
    public static volatile String statusJson = "{}";
    public static volatile boolean running;
    public static volatile String statusMessage = "未连接";
    public static volatile long activeSessionId;
    public static volatile TunnelSession activeSession;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TaggedValue statusListener = new TaggedValue(this, 1);
    public volatile boolean destroyed;
    public volatile boolean connecting;
    /**
     * onRevoke gets no start id of its own, so it passes the latest one kept here to stopVpn.
     */
    public volatile int lastStartId;
    public volatile TunnelSession currentSession;

    // Reads at most limit bytes; a longer stream is refused.
    public static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The size is checked before each write, so the buffer never grows past limit. For
        // example, with limit 10000 and 8192 bytes held, a further 4096-byte read gives 12288 and
        // the call throws. A stream of exactly limit bytes is accepted. An empty stream yields an
        // empty array.
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > limit) throw new IOException("响应过大");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    // The imported ticket and signature become the session token; reconnect tickets, if any, let
    // the session renew itself.
    public static void applyReconnectTickets(TunnelSession session, JSONObject payload) throws JSONException {
        // getString throws if "ticket" or "signature" is missing, and it does so before any
        // session field is changed.
        session.sessionToken = new JSONObject().put("ticket", payload.getString("ticket"))
                .put("signature", payload.getString("signature")).toString();
        JSONArray tickets = payload.optJSONArray("reconnect_tickets");
        // A missing or empty array leaves autoRenew false. extraInfo then still holds an empty
        // reconnect_tickets array, so readers always find the key.
        session.autoRenew = tickets != null && tickets.length() > 0;
        session.extraInfo = new JSONObject().put("reconnect_tickets", tickets == null ? new JSONArray() : tickets);
        // The 1000L literal makes the product a long. For example, startedAt 5000 and
        // sessionSeconds 180 give 185000. The hard deadline starts equal to the expiry.
        session.expiryDeadline = session.startedAt + session.sessionSeconds * 1000L;
        session.hardDeadline = session.expiryDeadline;
    }

    @Override public void onCreate() {
        super.onCreate();
        LicenseManager.getInstance(this).statusListeners.add(statusListener);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent is treated like an explicit STOP.
        if (intent == null || "STOP".equals(intent.getAction())) {
            stopVpn("已断开连接", startId, "user_stop");
            return START_NOT_STICKY;
        }
        // State and the foreground notification are set before the worker thread starts, so
        // observers see "connecting" at once.
        connecting = true;
        statusMessage = "正在连接…";
        showNotification("正在连接…");
        // The new generation makes every earlier session stale before the start task for this one
        // begins.
        long generation = sessionCounter.incrementAndGet();
        new Thread(new TunnelStartTask(startId, generation, intent, this), "vpn-start-" + generation).start();
        return START_NOT_STICKY;
    }

    @Override public void onRevoke() {
        stopVpn("VPN 权限已被撤销", lastStartId, "revoked");
    }

    @Override public void onDestroy() {
        destroyed = true;
        LicenseManager.getInstance(this).statusListeners.remove(statusListener);
        // Incrementing here invalidates any session a start thread is still building, so its next
        // checkSessionValid throws.
        sessionCounter.incrementAndGet();
        teardownSession(currentSession);
        connecting = false;
        running = false;
        super.onDestroy();
    }

    // A newer generation makes every running start and monitor of the old one give up.
    public final void stopVpn(String message, int startId, String reason) {
        long generation = sessionCounter.incrementAndGet();
        TunnelSession session = currentSession;
        if (session != null) {
            // The reason is recorded on the session before cancelling, so later reports can say
            // why it ended.
            session.failureStage = reason;
            session.cancel();
        }
        connecting = false;
        running = false;
        // stopVpn only flags state and cancels. The teardown itself runs on the main thread, with
        // the session and generation captured at this moment.
        mainHandler.post(new SessionStopTask(this, session, generation, message, startId));
    }

    public final boolean isSessionCurrent(TunnelSession session) {
        // All four conditions must hold. For example, a session with id 7 fails once stopVpn has
        // raised the counter to 8, even if it is still currentSession.
        return !destroyed && session != null && currentSession == session && sessionCounter.get() == session.id;
    }

    public final void checkSessionValid(TunnelSession session) throws IOException {
        if (session.cancelled || !isSessionCurrent(session)) throw new IOException("连接已取消");
        // Cancellation is checked first, so a stopped session reports cancellation rather than a
        // licence problem.
        if (!LicenseManager.getInstance(this).isLeaseValid()) throw new IOException("请先验证KK卡密");
    }

    public final void markStage(TunnelSession session, String stage) throws JSONException {
        session.phase = stage;
        session.stageCount++;
        // Every stage is appended with its milliseconds since session start. The JSON reports
        // later carry this array.
        session.stages.put(new JSONObject().put("stage", stage)
                .put("elapsed_ms", SystemClock.elapsedRealtime() - session.startedAt));
    }

    // Starts the native tunnel core; a failed try is retried twice unless the session was cancelled.
    public final JSONObject connectWithRetry(TunnelSession session) throws IOException, JSONException, InterruptedException {
        String token = session.sessionToken;
        // If the session has no token of its own, the licence token is used.
        if (token == null) token = LicenseManager.getInstance(this).license.token;
        JSONObject config = new JSONObject().put("server", session.serverAddress).put("name", session.serverName)
                .put("session_id", session.sessionId).put("ca", session.caPem);
        String error = "";
        // There are three attempts. After failures the thread sleeps 500, 1000 and then 1500 ms
        // before throwing the last error. A cancelled session breaks out without sleeping.
        // checkSessionValid at the top of each attempt throws if the session was replaced in the
        // meantime.
        for (int attempt = 1; attempt <= 3; attempt++) {
            checkSessionValid(session);
            int fd = NativeBridge.socket();
            try {
                // The core's own socket must bypass the VPN it serves.
                protect(fd);
            } finally {
                NativeBridge.closeFd(fd);
            }
            JSONObject answer = new JSONObject(NativeBridge.start(config.toString(), token, session.serverAddress,
                    session.serverName, 1280, false, session.id, false));
            if (answer.optBoolean("ok")) return answer;
            // Each failure overwrites error, so the exception carries the last attempt's message.
            error = answer.optString("error", "连接服务器失败");
            session.failCount++;
            if (session.cancelled) break;
            Thread.sleep(500L * attempt);
        }
        throw new IOException(error);
    }

    public final void startTun(TunnelSession session, JSONObject config) throws IOException, JSONException {
        // The MTU comes from the config and defaults to 1280. For example, {"mtu":1400} writes
        // "mtu: 1400".
        String yaml = "tunnel:\n  mtu: " + config.optInt("mtu", 1280) + "\n  ipv4: 198.18.0.2\n"
                + "socks5:\n  address: 127.0.0.1\n  port: 1080\n  udp: udp\n";
        // try-with-resources closes the file before TProxyService reads it by path.
        try (FileOutputStream output = new FileOutputStream(session.configFile)) {
            output.write(yaml.getBytes(StandardCharsets.UTF_8));
        }
        TProxyService.TProxyStartService(session.configFile.getAbsolutePath(), session.vpnInterface.getFd());
        // running and connecting change only after the proxy call returns.
        running = true;
        connecting = false;
        publishStatus(session);
    }

    public final void publishStatus(TunnelSession session) throws JSONException {
        // connected is true only while running is set and the session is still current.
        statusJson = new JSONObject().put("connected", running && isSessionCurrent(session))
                .put("connected_elapsed_ms", SystemClock.elapsedRealtime() - session.startedAt)
                .put("phase", session.phase)
                .put("native", new JSONObject(NativeBridge.status())).toString();
    }

    // Undoes one session; safe to call again or with null.
    public final void teardownSession(TunnelSession session) {
        if (session == null) return;
        synchronized (statusLock) {
            // Checking and setting stopped under the lock makes a second teardown of the same
            // session return here.
            if (session.stopped) return;
            session.stopped = true;
            session.cancel();
            NativeBridge.cancel(session.id);
            if (session.expiryTask != null) mainHandler.removeCallbacks(session.expiryTask);
            // Only the active session stops the shared proxy and native core. Tearing down a stale
            // session leaves them running.
            if (activeSession == session) {
                TProxyService.TProxyStopService();
                NativeBridge.stop();
                activeSession = null;
                activeSessionId = 0;
                statusJson = "{}";
            }
            // A failed close is ignored, so the config file is still deleted and currentSession
            // still cleared.
            try {
                if (session.vpnInterface != null) session.vpnInterface.close();
            } catch (IOException ignored) {
            }
            if (session.configFile != null) session.configFile.delete();
            // Cleared only if it still points at this session, so a newer session is left in
            // place.
            if (currentSession == session) currentSession = null;
        }
    }

    public final void showNotification(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // This runs on every call. Creating a channel whose id already exists does not add a
        // second one.
        manager.createNotificationChannel(new NotificationChannel("tunnel", "连接状态", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "tunnel")
                .setSmallIcon(getApplicationInfo().icon).setContentTitle("KK美化").setContentText(text)
                .setOngoing(true).build();
        // Notification id 1 is reused, so each call replaces the same ongoing notification.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public final void writeSelfTestResult(TunnelSession session, boolean ok, String message) {
        try {
            // Any failure here is swallowed, so writing a report never aborts its caller.
            writeJson("selftest-result.json", new JSONObject().put("ok", ok).put("message", message)
                    .put("stage", session.phase).put("stages", session.stages)
                    .put("time_ms", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
    }

    public final void writeGameStatus(TunnelSession session, String state, boolean ended, JSONObject extra) {
        try {
            writeJson("game-status.json", new JSONObject().put("state", state).put("ended", ended)
                    .put("session_id", session.sessionId).put("stage", session.phase)
                    .put("failure_stage", session.failureStage).put("failure_type", session.failureType)
                    .put("stages", session.stages).put("extra", extra == null ? new JSONObject() : extra)
                    .put("time_ms", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
    }

    public final void writeJson(String name, JSONObject value) throws IOException {
        writeAtomic(new File(getFilesDir(), name), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Replaces the file whole or not at all, like readBounded a helper for the app's own files.
    public static void writeAtomic(File target, byte[] bytes) throws IOException {
        // AtomicFile writes to a new file and swaps it in on finishWrite. failWrite discards the
        // partial write, and the exception is rethrown.
        AtomicFile file = new AtomicFile(target);
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(bytes);
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }
}
