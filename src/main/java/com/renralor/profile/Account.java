package com.renralor.profile;

import org.json.JSONObject;

/**
 * A verification service answer: the decrypted response and the signed request payload.
 */
public final class Account {
    public final JSONObject data;
    public final String payload;
    public Account(JSONObject data, String payload) { this.data = data; this.payload = payload; }
}
