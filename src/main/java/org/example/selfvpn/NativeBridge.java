/*
 * Declares static native methods backed by two native libraries, which are loaded when the class
 * is first initialised.
 */
package org.example.selfvpn;

public final class NativeBridge {
    static {
        // If either library fails to load, class initialisation fails and none of these methods
        // can be called.
        System.loadLibrary("bridge");
        System.loadLibrary("selfvpn-jni");
    }

    public static native String start(String configJson, String token, String address, String serverName, int mtu, boolean ipv6, long startToken, boolean familyQuad9);
    public static native void stop();
    public static native String status();
    public static native byte[] display(byte[] packet);
    public static native int socket();
    public static native void closeFd(int fd);
    public static native void cancel(long startToken);
}
