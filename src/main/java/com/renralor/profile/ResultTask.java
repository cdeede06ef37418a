package com.renralor.profile;

import android.content.Intent;
import android.widget.TextView;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

public final class ResultTask implements Runnable {

    public final Object target;

    public final Object extra;
    public final String arg;
    public final int mode;

    public ResultTask(Object target, Object extra, String arg, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.arg = arg;
    }

    public ResultTask(MainActivity target, String arg, Exception error) {
        this.mode = 1;
        this.target = target;
        this.arg = arg;
        this.extra = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                LicenseManager manager = (LicenseManager) target;
                ResultCallback callback = (ResultCallback) extra;
                String key = arg;
                if (manager.verifying) {
                    callback.onResult("验证正在进行，请稍候", false);
                } else if (!CardVerifier.isValidCard(key)) {
                    callback.onResult("请输入有效的KK卡密", false);
                } else {
                    manager.pendingCallbacks.add(callback);
                    manager.verifying = true;
                    long retryToken = ++manager.attemptCounter;
                    String deviceId = manager.getAndroidId();
                    manager.throttle.reset();
                    manager.handler.removeCallbacks(manager.retryTask);
                    manager.notifyStatus("正在验证新卡密");
                    manager.executor.execute(new VerifyRequest(manager, key, deviceId, retryToken));
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.profileRefreshing = false;
                if (!activity.isDestroyed()) {
                    AccountSession account = activity.account;
                    // 只处理仍属于当前登录会话的结果
                    if (account != null && account.token.equals(arg)) {
                        Exception error = (Exception) extra;
                        boolean apiError = error instanceof CodedIOException;
                        if (apiError && ((CodedIOException) error).code == 401) {
                            AccountSession.clear(activity);
                            activity.account = null;
                            activity.startService(new Intent(activity, TunnelService.class).setAction("STOP"));
                            activity.showLoginForm();
                            activity.loginStatusText.setText("登录已过期，请重新登录");
                        } else {
                            TextView statusView = activity.profileStatusText;
                            if (statusView != null) {
                                statusView.setText(new StringBuilder()
                                        .append(apiError ? error.getMessage()
                                                : error instanceof SSLException
                                                ? "无法验证账号服务器的安全连接，请检查设备日期或稍后重试"
                                                : error instanceof SocketTimeoutException
                                                ? "连接账号服务器超时，请稍后重试"
                                                : "无法连接账号服务器，请检查网络后重试")
                                        .append("；当前显示上次保存的资料")
                                        .toString());
                            }
                        }
                    }
                }
                break;
            }
            default: {
                TunnelService service = (TunnelService) target;
                TunnelSession session = (TunnelSession) extra;
                String status = arg;
                if (service.isSessionCurrent(session)) {
                    service.teardownSession(session);
                    service.connecting = false;
                    TunnelService.running = false;
                    TunnelService.statusMessage = status;
                    service.stopForeground(TunnelService.STOP_FOREGROUND_REMOVE);
                    service.stopSelfResult(session.startId);
                }
            }
        }
    }
}
