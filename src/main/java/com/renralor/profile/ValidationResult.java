package com.renralor.profile;

/**
 * One card verification outcome, as CardVerifier builds it and LicenseManager applies it.
 */
public final class ValidationResult {
    public final boolean ok;
    public final boolean networkError;
    public final boolean authInvalid;
    public final String message;
    public final String token;
    // Card expiry in seconds, 0 = no expiry.
    public final long expiresAt;
    // "single" for a count card, "time" for a time card.
    public final String kind;
    // Remaining uses of a count card.
    public final long count;
    public final long serverTime;
    public final int code;

    public ValidationResult(boolean ok, boolean networkError, boolean authInvalid, String message, String token,
                            long expiresAt, String kind, long count, long serverTime, int code) {
        this.ok = ok; this.networkError = networkError; this.authInvalid = authInvalid; this.message = message;
        this.token = token; this.expiresAt = expiresAt; this.kind = kind; this.count = count;
        this.serverTime = serverTime; this.code = code;
    }
}
