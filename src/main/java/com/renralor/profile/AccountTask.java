package com.renralor.profile;

import org.json.JSONObject;

/**
 * Talks to the account service through CardVerifier.sendRequest off the main thread, then runs
 * again on the main thread to hand the answer to MainActivity. mode 0: log in with user name and
 * password; any other mode: refresh the profile of the signed-in token (first).
 */
public final class AccountTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final String first;
    public final String second;
    public JSONObject response;
    public Exception error;

    public AccountTask(MainActivity activity, int mode, String first, String second) {
        this.activity = activity; this.mode = mode; this.first = first; this.second = second;
    }

    @Override public final void run() {
        MainActivity main = activity;
        if (response == null && error == null) {
            try {
                response = mode == 0
                        ? CardVerifier.sendRequest("POST", "/api/login", null,
                                new JSONObject().put("username", first).put("password", second))
                        : CardVerifier.sendRequest("GET", "/api/profile", first, null);
            } catch (Exception e) {
                if (mode != 0) {
                    main.mainHandler.post(new ResultTask(main, first, e));
                    return;
                }
                error = e;
            }
            main.mainHandler.post(this);
            return;
        }
        if (main.isDestroyed()) return;
        if (mode == 0) main.onLoginResult(response, error);
        else main.onProfileResult(first, response);
    }
}
