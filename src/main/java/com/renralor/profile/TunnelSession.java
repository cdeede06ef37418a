package com.renralor.profile;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelSession {
    public final long id;
    public final int startId;
    public final boolean testMode;
    public final String sessionId;
    public String sessionToken;
    public String caPem;
    public String serverAddress;
    public String serverName;
    public int sessionSeconds = 300;
    public boolean managedByService = false;
    public boolean autoRenew = false;
    public int failCount = 0;
    public final ArrayList events = new ArrayList();
    public int heartbeatCount = 0;
    public int renewCount = 0;
    public long expiryDeadline;
    public long hardDeadline;
    public volatile long lastActivity;
    public MonitorTask expiryTask;
    public Thread monitorThread;
    public ParcelFileDescriptor vpnInterface;
    public File configFile;
    public JSONObject extraInfo;
    public int stageCount = 0;
    public volatile boolean cancelled = false;
    public final HashSet<Closeable> resources = new HashSet<>();
    public final long startedAt = SystemClock.elapsedRealtime();
    public volatile String phase = "initializing";
    public volatile long lastSeen = startedAt;
    public int bytesOut = 0;
    public int bytesIn = 0;
    public int packetsOut = 0;
    public int packetsIn = 0;
    public volatile String failureStage = "";
    public volatile String failureType = "";
    public boolean stopped = false;
    public final JSONArray stages = new JSONArray();
    public Socket socket;

    public TunnelSession(long id, int startId, boolean testMode) {
        this.id = id;
        this.startId = startId;
        this.testMode = testMode;
        sessionId = UUID.randomUUID().toString();
    }

    public final synchronized void trackResource(Closeable resource) throws IOException {
        if (cancelled) {
            resource.close();
            throw new IOException("cancelled");
        }
        resources.add(resource);
    }

    public final synchronized void untrackResource(Closeable resource) {
        resources.remove(resource);
    }

    public final synchronized void cancel() {
        cancelled = true;
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException ignored) {
            }
        }
        resources.clear();
        Thread monitor = monitorThread;
        if (monitor != null) monitor.interrupt();
    }
}
