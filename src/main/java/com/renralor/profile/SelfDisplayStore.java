/*
 * Stores the self-display values as a JSON string in the self_display preferences and reconciles
 * them with the native side in the background. saveValues writes locally and sets a dirty flag,
 * then calls sync. sync snapshots the stored values and hands them to a SyncTask on one background
 * thread. The class lock and the syncing flag keep at most one task in flight.
 */
package com.renralor.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class SelfDisplayStore {
    /**
     * A single thread runs sync tasks one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by sync and cleared by SyncTask under the class lock. While it is set, further sync
     * calls return at once.
     */
    public static boolean syncing = false;
    /**
     * Elapsed-realtime start of the last sync. It limits non-push syncs to one per 15 seconds.
     */
    public static long lastSyncTime;
    public static volatile String statusMessage = "尚未修改";

    public static JSONObject loadValues(Context c){
        // A missing or unparsable entry yields an empty object.
        try{return new JSONObject(prefs(c).getString("values","{}"));}catch(Exception e){return new JSONObject();}
    }

    public static SharedPreferences prefs(Context c){
        return c.getSharedPreferences("self_display",Context.MODE_PRIVATE);
    }

    public static synchronized void saveValues(Context c,JSONObject v) {
        if(!LicenseManager.getInstance(c).isLeaseValid())throw new IllegalStateException("请先验证KK卡密");
        // commit is synchronous, so the values and the dirty flag are on disk before sync
        // snapshots them. A failure throws with a message.
        if(!prefs(c).edit().putString("values",v.toString()).putBoolean("dirty",true).commit())throw new IllegalStateException("保存失败，请重试");
        statusMessage="已保存到本机，等待同步";
        sync(c,true);
    }

    public static synchronized void sync(Context c,boolean pushLocal){
        // A push skips the 15-second limit, but nothing runs while the tunnel is down, the lease
        // is invalid or a task is pending.
        if(syncing||!TunnelService.running||!LicenseManager.getInstance(c).isLeaseValid()||(!pushLocal&&SystemClock.elapsedRealtime()-lastSyncTime<15000))return;
        SharedPreferences p=prefs(c.getApplicationContext());
        // A non-push call goes ahead only when values are dirty or none are stored yet.
        if(!pushLocal&&!p.getBoolean("dirty",false)&&p.contains("values"))return;
        syncing=true;lastSyncTime=SystemClock.elapsedRealtime();
        // The task direction follows the stored dirty flag, not pushLocal: a dirty store is pushed
        // even on a non-push call.
        boolean dirty=p.getBoolean("dirty",false);
        String pending=p.getString("values", "{}");
        executor.execute(new SyncTask(dirty,pending,p));
    }
}
