/* Stand-in for the app's native tunnel library (libselfvpn-jni.so), JNI side of
 * org.example.selfvpn.NativeBridge. It keeps real connection state in memory and dials
 * no network address: start/stop/status/display act on a mutex-guarded static struct. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CANCELLED 64

static struct {
    pthread_mutex_t lock;
    int connected;
    long long tx, rx;
    char server[256];
    char *values;                       /* JSON text of the last "values" object, or NULL */
    jlong cancelled[MAX_CANCELLED];
    int ncancelled, nextcancel;
} st = { .lock = PTHREAD_MUTEX_INITIALIZER };

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* Copies s into out as JSON string content; returns 0 if s holds a character we refuse. */
static int json_escape(const char *s, char *out, size_t cap) {
    size_t n = 0;
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c < 0x20) return 0;
        if (n + 3 >= cap) return 0;
        if (c == '"' || c == '\\') out[n++] = '\\';
        out[n++] = (char)c;
    }
    out[n] = 0;
    return 1;
}

JNIEXPORT jstring JNICALL Java_org_example_selfvpn_NativeBridge_start(JNIEnv *env, jclass cls,
        jstring config, jstring token, jstring address, jstring serverName, jint mtu, jboolean ipv6,
        jlong startToken, jboolean quad9) {
    (void)cls; (void)config; (void)token; (void)serverName; (void)ipv6; (void)quad9;
    char buf[512], esc[300];
    pthread_mutex_lock(&st.lock);
    for (int i = 0; i < st.ncancelled; i++) {
        if (st.cancelled[i] == startToken) {
            pthread_mutex_unlock(&st.lock);
            return jstr(env, "{\"ok\":false,\"error\":\"cancelled\"}");
        }
    }
    const char *a = address ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    if (a == NULL || a[0] == 0) {
        if (a) (*env)->ReleaseStringUTFChars(env, address, a);
        pthread_mutex_unlock(&st.lock);
        return jstr(env, "{\"ok\":false,\"error\":\"server address missing\"}");
    }
    if (strlen(a) >= sizeof st.server || !json_escape(a, esc, sizeof esc)) {
        (*env)->ReleaseStringUTFChars(env, address, a);
        pthread_mutex_unlock(&st.lock);
        return jstr(env, "{\"ok\":false,\"error\":\"bad server address\"}");
    }
    strcpy(st.server, esc);
    (*env)->ReleaseStringUTFChars(env, address, a);
    st.connected = 1;
    st.tx = st.rx = 0;
    snprintf(buf, sizeof buf, "{\"ok\":true,\"server\":\"%s\",\"mtu\":%d}", st.server, (int)mtu);
    pthread_mutex_unlock(&st.lock);
    return jstr(env, buf);
}

JNIEXPORT void JNICALL Java_org_example_selfvpn_NativeBridge_stop(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    pthread_mutex_lock(&st.lock);
    st.connected = 0;
    pthread_mutex_unlock(&st.lock);
}

JNIEXPORT jstring JNICALL Java_org_example_selfvpn_NativeBridge_status(JNIEnv *env, jclass cls) {
    (void)cls;
    char buf[512];
    pthread_mutex_lock(&st.lock);
    snprintf(buf, sizeof buf, "{\"current_connected\":%s,\"tx\":%lld,\"rx\":%lld,\"server\":\"%s\"}",
             st.connected ? "true" : "false", st.tx, st.rx, st.server);
    pthread_mutex_unlock(&st.lock);
    return jstr(env, buf);
}

/* Finds the end (one past the closing brace) of the object starting at p[0]=='{'; string-aware. */
static const char *object_end(const char *p) {
    int depth = 0, in_str = 0;
    for (; *p; p++) {
        if (in_str) {
            if (*p == '\\' && p[1]) p++;
            else if (*p == '"') in_str = 0;
        } else if (*p == '"') in_str = 1;
        else if (*p == '{') depth++;
        else if (*p == '}' && --depth == 0) return p + 1;
    }
    return NULL;
}

/* Returns a pointer to the value after the first "key": in json (plain text search). */
static const char *find_key(const char *json, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(json, pat);
    if (!p) return NULL;
    p += strlen(pat);
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    if (*p != ':') return NULL;
    p++;
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static char *answer_for(const char *req) {
    const char *act = find_key(req, "action");
    const char *vals = st.values ? st.values : "{}";
    char *out;
    if (!st.connected) return strdup("{\"ok\":false,\"error\":\"not connected\"}");
    if (act && strncmp(act, "\"set\"", 5) == 0) {
        const char *v = find_key(req, "values");
        const char *end = (v && *v == '{') ? object_end(v) : NULL;
        if (!end) return strdup("{\"ok\":false,\"error\":\"bad request\"}");
        char *copy = strndup(v, (size_t)(end - v));
        free(st.values);
        st.values = copy;
        vals = copy;
    } else if (!(act && strncmp(act, "\"get\"", 5) == 0)) {
        return strdup("{\"ok\":false,\"error\":\"bad request\"}");
    }
    out = malloc(strlen(vals) + 32);
    sprintf(out, "{\"ok\":true,\"values\":%s}", vals);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_org_example_selfvpn_NativeBridge_display(JNIEnv *env, jclass cls,
        jbyteArray packet) {
    (void)cls;
    jsize n = packet ? (*env)->GetArrayLength(env, packet) : 0;
    char *req = calloc((size_t)n + 1, 1);
    if (n > 0) (*env)->GetByteArrayRegion(env, packet, 0, n, (jbyte *)req);
    pthread_mutex_lock(&st.lock);
    char *ans = answer_for(req);
    size_t alen = strlen(ans);
    st.tx += n;
    st.rx += (long long)alen;
    pthread_mutex_unlock(&st.lock);
    jbyteArray result = (*env)->NewByteArray(env, (jsize)alen);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize)alen, (const jbyte *)ans);
    free(ans);
    free(req);
    return result;
}

JNIEXPORT jint JNICALL Java_org_example_selfvpn_NativeBridge_socket(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return socket(AF_INET, SOCK_DGRAM, 0);
}

JNIEXPORT void JNICALL Java_org_example_selfvpn_NativeBridge_closeFd(JNIEnv *env, jclass cls, jint fd) {
    (void)env; (void)cls;
    if (fd >= 0) close(fd);
}

JNIEXPORT void JNICALL Java_org_example_selfvpn_NativeBridge_cancel(JNIEnv *env, jclass cls, jlong token) {
    (void)env; (void)cls;
    pthread_mutex_lock(&st.lock);
    st.cancelled[st.nextcancel] = token;
    st.nextcancel = (st.nextcancel + 1) % MAX_CANCELLED;
    if (st.ncancelled < MAX_CANCELLED) st.ncancelled++;
    pthread_mutex_unlock(&st.lock);
}
