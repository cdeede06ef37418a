package com.renralor.profile;

public final class SessionGate {
    public boolean active;
    public long startTime;
    public long expiresAt;
    public int attempts;

    // Maps the server expiry (seconds, 0 = unlimited) onto a local deadline in milliseconds.
    public final synchronized boolean startSession(long now, long expire, long serverTime, long fallbackServerTime) {
        if (expire < 0 || serverTime < 0) { reset(); return false; }
        long serverNow = serverTime > 0 ? serverTime : fallbackServerTime;
        if (expire > 0 && expire <= serverNow) { reset(); return false; }
        long localExpire = expire == 0 ? Long.MAX_VALUE : (expire - serverNow <= (Long.MAX_VALUE - now) / 1000L ? now + (expire - serverNow) * 1000L : Long.MAX_VALUE);
        expiresAt = localExpire; startTime = now; attempts = 0; active = true;
        return true;
    }

    // A session is only trusted for three minutes after it started.
    public final synchronized boolean isSessionValid(long now) {
        // now >= startTime rejects a clock that has moved backwards.
        return active && now >= startTime && now - startTime < 180_000L && now < expiresAt;
    }
    public final synchronized void reset() { active = false; attempts = 0; }
}
