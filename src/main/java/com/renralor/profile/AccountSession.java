package com.renralor.profile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in account: the account service's token and the last profile it gave, kept in the
 * "account" prefs.
 */
public final class AccountSession {
    public final String token;
    public final JSONObject profile;

    public AccountSession(String token, JSONObject profile) { this.token = token; this.profile = profile; }

    public static SharedPreferences prefs(Context context) { return context.getSharedPreferences("account", Context.MODE_PRIVATE); }

    // Null when no account is signed in or the stored one can't be read.
    public static AccountSession load(Context context) {
        SharedPreferences p = prefs(context);
        String token = p.getString("token", "");
        if (token.isEmpty()) return null;
        try {
            return new AccountSession(token, new JSONObject(p.getString("profile", "{}")));
        } catch (Exception e) {
            return new AccountSession(token, new JSONObject());
        }
    }

    public static void save(Context context, AccountSession session) {
        prefs(context).edit().putString("token", session.token).putString("profile", session.profile.toString()).apply();
    }

    public static void clear(Context context) { prefs(context).edit().clear().apply(); }
}
