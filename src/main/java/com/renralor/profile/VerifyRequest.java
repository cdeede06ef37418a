package com.renralor.profile;

/**
 * Runs CardVerifier.verifyCard on the manager's executor, then runs again on the main thread to
 * apply the result, unless a newer attempt has started meanwhile.
 */
public final class VerifyRequest implements Runnable {
    public final LicenseManager manager;
    public final String key;
    public final String deviceId;
    public final long retryToken;
    // true: a new card typed in; false: the bound card re-checked.
    public boolean remote = true;
    public ValidationResult result;

    public VerifyRequest(LicenseManager manager, String key, String deviceId, long retryToken) {
        this.manager = manager; this.key = key; this.deviceId = deviceId; this.retryToken = retryToken;
    }

    @Override public final void run() {
        LicenseManager m = manager;
        if (result == null) {
            result = CardVerifier.verifyCard(key, deviceId);
            m.handler.post(this);
            return;
        }
        if (retryToken != m.attemptCounter) return;
        CardSession previous = remote || m.license == null ? new CardSession(key, "", 0, "", "", 0) : m.license;
        int length = m.attemptLog.length();
        int previousCode = length == 0 ? 0 : m.attemptLog.optJSONObject(length - 1).optInt("response_code");
        m.applyResult(result, previous, remote, remote ? "activate" : "heartbeat", previousCode);
    }
}
