/*
 * Holds one bound card's fields and moves them between memory and a JSON file in the app's files
 * directory. load parses the whole file at once, and save serializes all six fields and hands the
 * bytes to TunnelService.writeAtomic.
 */
package com.renralor.profile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bound card, kept in files/card-session.json.
 */
public final class CardSession {
    public final String card;
    public final String token;
    // Expiry in seconds, 0 = no expiry.
    public final long expire;
    public final String kind;
    public final String type;
    public final long count;

    public CardSession(String card, String token, long expire, String kind, String type, long count) {
        this.card = card; this.token = token; this.expire = expire; this.kind = kind; this.type = type; this.count = count;
    }

    public static AtomicFile file(Context context) { return new AtomicFile(new File(context.getFilesDir(), "card-session.json")); }

    // Null when nothing is stored; throws when the stored state can't be read.
    public static CardSession load(Context context) throws IOException, JSONException {
        AtomicFile file = file(context);
        // Only the base file's presence is tested, so a missing file gives null instead of an
        // exception.
        if (!file.getBaseFile().exists()) return null;
        JSONObject json = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        // getString and getLong throw JSONException on any absent key, so a file missing even one
        // field fails the whole load rather than giving defaults.
        return new CardSession(json.getString("card"), json.getString("token"), json.getLong("expire"),
                json.getString("kind"), json.getString("type"), json.getLong("count"));
    }

    public static void save(Context context, CardSession session) throws IOException, JSONException {
        byte[] bytes = new JSONObject().put("card", session.card).put("token", session.token).put("expire", session.expire)
                .put("kind", session.kind).put("type", session.type).put("count", session.count)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The bytes are written to the base file path through TunnelService instead of
        // AtomicFile's own write calls.
        TunnelService.writeAtomic(file(context).getBaseFile(), bytes);
    }

    public static void clearStored(Context context) { file(context).delete(); }

    /**
     * Both conditions are needed: a "time" card with expire 0 has no expiry and is not
     * time-limited, and a card of any other kind never is, whatever its expire value.
     */
    public final boolean isTimeLimited() { return "time".equals(kind) && expire > 0; }
}
