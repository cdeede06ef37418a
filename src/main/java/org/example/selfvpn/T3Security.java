/*
 * Loads one native library at class initialisation and exposes a native lookup from an integer
 * index to a string.
 */
package org.example.selfvpn;

public final class T3Security {
    static {
        System.loadLibrary("t3config");
    }

    public static native String value(int index);
}
