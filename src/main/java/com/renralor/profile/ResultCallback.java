package com.renralor.profile;

public interface ResultCallback {
    void onResult(String message, boolean success);
}
