package com.renralor.profile;

public final class SessionStopTask implements Runnable {

    public final TunnelService service;
    public final TunnelSession session;
    public final long generation;
    public final String status;
    public final int startId;

    public SessionStopTask(TunnelService service, TunnelSession session, long generation,
                    String status, int startId) {
        this.service = service;
        this.session = session;
        this.generation = generation;
        this.status = status;
        this.startId = startId;
    }

    @Override
    public final void run() {
        service.teardownSession(session);
        if (TunnelService.sessionCounter.get() == generation) {
            TunnelService.statusMessage = status;
            service.stopForeground(TunnelService.STOP_FOREGROUND_REMOVE);
            service.stopSelfResult(startId);
        }
    }
}
