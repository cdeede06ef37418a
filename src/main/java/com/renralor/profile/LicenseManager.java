package com.renralor.profile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 卡密验证管理器：负责线程/回调调度与验证状态记录。
 */
public final class LicenseManager {

    public static LicenseManager instance;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public volatile CardSession license;
    public volatile boolean verifying;
    public final SessionGate throttle = new SessionGate();
    public final ArrayList pendingCallbacks = new ArrayList();
    public final HashSet statusListeners = new HashSet();
    public volatile String statusText = "请先验证KK卡密";
    public long attemptCounter;
    public final JSONArray attemptLog = new JSONArray();

    public final KeyTask retryTask = new KeyTask(this, 0);

    public LicenseManager(Context context) {
        throttle.expiresAt = Long.MAX_VALUE;
        this.context = context;
        try {
            license = CardSession.load(context);
        } catch (Exception e) {
            CardSession.clearStored(context);
            statusText = "卡密登录信息无法读取，请重新验证";
        }
    }

    public static synchronized LicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context.getApplicationContext());
        }
        return instance;
    }

    public final String getLicenseKey() {
        return "";
    }

    public final boolean isLeaseValid() {
        CardSession current = license;
        return current != null && !current.token.isEmpty()
                && throttle.isSessionValid(SystemClock.elapsedRealtime());
    }

    public final boolean isOnline() { return true; }

    // 复核已绑定的卡密；结果经 applyResult（remote = false）交给回调
    public final void verifyCloudDirect(ResultCallback callback) {
        CardSession current = license;
        if (current == null || current.card.isEmpty()) {
            if (callback != null) callback.onResult("请先验证KK卡密", false);
            return;
        }
        if (callback != null) pendingCallbacks.add(callback);
        if (verifying) return;
        verifying = true;
        handler.removeCallbacks(retryTask);
        VerifyRequest request = new VerifyRequest(this, current.card, getAndroidId(), ++attemptCounter);
        request.remote = false;
        executor.execute(request);
    }

    public final void finishVerify(String message, boolean success) {
        verifying = false;
        notifyStatus(message);
        ArrayList callbacks = new ArrayList(pendingCallbacks);
        pendingCallbacks.clear();
        for (int i = 0; i < callbacks.size(); i++) {
            ResultCallback callback = (ResultCallback) callbacks.get(i);
            callback.onResult(message, success);
        }
    }

    public final void failVerify(String message, boolean ownToken) {
        throttle.reset();
        handler.removeCallbacks(retryTask);
        if (ownToken && license != null) {
            CardSession current = license;
            license = new CardSession(current.card, "", current.expire,
                    current.kind, current.type, current.count);
            try {
                CardSession.save(context, license);
            } catch (Exception saveError) {
                CardSession.clearStored(context);
                license = null;
            }
        }
        finishVerify(message, false);
    }

    public final void applyResult(ValidationResult result, CardSession previous, boolean remote,
                             String operation, int requestCode) {
        try {
            if (!result.ok) {
                // 自动验证遇到网络失败时，在会话窗口内最多重试三次
                if (result.networkError && !remote) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    boolean retry;
                    synchronized (throttle) {
                        retry = ++throttle.attempts < 3 && throttle.isSessionValid(elapsedRealtime);
                        if (!retry) {
                            throttle.reset();
                        }
                    }
                    if (retry) {
                        finishVerify("验证服务暂时不可达，正在重试", true);
                        scheduleRetry();
                        return;
                    }
                }
                if (result.networkError) {
                    throttle.reset();
                    finishVerify(result.message, false);
                } else {
                    failVerify(result.message, !remote);
                }
                return;
            }
            long displayExpire = (!remote && result.expiresAt <= 0)
                    ? previous.expire : result.expiresAt;
            try {
                CardSession activated = new CardSession(previous.card, result.token,
                        displayExpire, remote ? result.kind : previous.kind,
                        remote ? result.kind : previous.type,
                        remote ? result.count : previous.count);
                if (throttle.startSession(SystemClock.elapsedRealtime(), displayExpire,
                        result.serverTime, System.currentTimeMillis() / 1000L)) {
                    CardSession.save(context, activated);
                    license = activated;
                    finishVerify("卡密已验证", true);
                    scheduleRetry();
                } else {
                    failVerify("卡密已到期，请更换或续费", !remote);
                }
            } catch (Exception saveError) {
                throttle.reset();
                finishVerify("验证成功，但本机保存失败，请重试", false);
            }
        } finally {
            recordAttempt(result, operation, requestCode);
        }
    }

    public final String getAndroidId() {
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            return "";
        }
    }

    public final void notifyStatus(String message) {
        statusText = message;
        ArrayList listeners = new ArrayList(statusListeners);
        for (int i = 0; i < listeners.size(); i++) {
            TaggedValue item = (TaggedValue) listeners.get(i);
            boolean leaseValid = isLeaseValid();
            if (item.kind == 0) {
                ((KeyDialog) item.value).refreshStatus();
            } else {
                TunnelService service = (TunnelService) item.value;
                if (!leaseValid) {
                    if (!service.destroyed && (TunnelService.running || service.connecting)) {
                        service.stopVpn(message, service.lastStartId, "license_invalid");
                    }
                }
            }
        }
    }

    public final void recordAttempt(ValidationResult result, String operation, int requestCode) {
        try {
            JSONObject item = new JSONObject()
                    .put("time_ms", System.currentTimeMillis())
                    .put("elapsed_ms", SystemClock.elapsedRealtime())
                    .put("operation", operation).put("response_code", result.code)
                    .put("previous_code", requestCode)
                    .put("api_accepted", result.ok)
                    .put("network_failure", result.networkError)
                    .put("lease_valid", isLeaseValid());
            if (license != null) item.put("renewable_time_card", license.isTimeLimited());
            if (result.serverTime > 0) {
                item.put("server_clock_delta_seconds",
                        result.serverTime - System.currentTimeMillis() / 1000L);
            }
            attemptLog.put(item);
            while (attemptLog.length() > 16) attemptLog.remove(0);
            JSONObject status = new JSONObject()
                    .put("heartbeat_interval_ms", 30_000L)
                    .put("attempts", attemptLog);
            AtomicFile output = new AtomicFile(new File(context.getFilesDir(),
                    "t3-status.json"));
            FileOutputStream stream = output.startWrite();
            try {
                stream.write(status.toString().getBytes("UTF-8"));
                output.finishWrite(stream);
            } catch (Exception writeError) {
                output.failWrite(stream);
            }
        } catch (Exception ignored) {
        }
    }

    public final void scheduleRetry() {
        handler.removeCallbacks(retryTask);
        if (!isLeaseValid()) return;
        // 下次心跳不晚于 30 秒，也不晚于会话到期或 180 秒窗口结束
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long delay;
        synchronized (throttle) {
            delay = Math.max(1L, Math.min(30_000L, Math.min(throttle.expiresAt - elapsedRealtime,
                    180_000L - (elapsedRealtime - throttle.startTime))));
        }
        handler.postDelayed(retryTask, delay);
    }
}
