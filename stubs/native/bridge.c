/* Stand-in for the app's native "bridge" library (libbridge.so).
 * NativeBridge loads it before selfvpn-jni; every JNI function lives in selfvpn_jni.c,
 * so this library is deliberately almost empty. */
int kk_bridge_stub_loaded(void) { return 1; }
