/*
 * Makes one request to NativeBridge.display on the SelfDisplayStore executor. It pushes the
 * snapshot in push mode and otherwise asks for the stored values. On a well-formed reply it writes
 * the returned values back and clears the dirty flag. Both the write-back and the reset of syncing
 * hold the SelfDisplayStore class lock, the same monitor as saveValues and sync.
 */
package com.renralor.profile;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.example.selfvpn.NativeBridge;

public final class SyncTask implements Runnable {
    public final boolean pushMode;
    public final String pendingJson;
    public final SharedPreferences prefs;

    public SyncTask(boolean pushLocal, String values, SharedPreferences appPrefs){ pushMode=pushLocal; pendingJson=values; prefs=appPrefs; }

    @Override public void run(){
        try {
            // The request is {"action":"set","values":…} in push mode and {"action":"get"}
            // otherwise.
            JSONObject request=new JSONObject().put("action",pushMode?"set":"get");
            if(pushMode)request.put("values",new JSONObject(pendingJson));
            byte[] response=NativeBridge.display(request.toString().getBytes(StandardCharsets.UTF_8));
            if(response==null)throw new IllegalStateException();
            JSONObject result=new JSONObject(new String(response,StandardCharsets.UTF_8));
            // A reply without ok or without a values object counts as a failure.
            if(!result.optBoolean("ok")||result.optJSONObject("values")==null)throw new IllegalStateException();
            synchronized(SelfDisplayStore.class){
                // The result is written only if the store still matches the snapshot and its dirty
                // state. An edit saved while the request was in flight therefore stays dirty and
                // is pushed on a later sync instead of being overwritten.
                if(pendingJson.equals(prefs.getString("values","{}"))&&pushMode==prefs.getBoolean("dirty",false)){
                    if(!prefs.edit().putString("values",result.getJSONObject("values").toString()).putBoolean("dirty",false).commit())throw new IllegalStateException();
                    SelfDisplayStore.statusMessage=pushMode?"资料已同步云端，游戏内修改尚未接入":"已读取云端配置";
                }
            }
        } catch(Exception exception){ SelfDisplayStore.statusMessage=pushMode?"本机已保存 · 连接恢复后自动同步":"连接后可读取云端配置"; }
        finally { synchronized(SelfDisplayStore.class){ SelfDisplayStore.syncing=false; } }
    }
}
