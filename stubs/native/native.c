/*
 * Stand-in for the native audio engine (libnative.so) and the audio boxes it finds on the
 * Wi-Fi. It implements every native method of
 * com.fendador.afaudiolib.bll.colleagues.NativeController and plays no sound.
 *
 * Discovery (nativeInit, nativeStartDiscovery) reads the boxes' answers from the JSON file named
 * by the environment variable AF_BOXES, read again at each discovery (one {"config":{..}} per
 * box, see stubs/boxes), and after a short delay calls
 * NativeController.nativeDiscoveryCallback(json) from its own thread; with no file or no box it
 * calls back with null. Each call that changes the engine's state prints one line, such as
 * "engine: host 127.0.0.2 channel 3", to standard error, and also appends it to the file named
 * by AF_ENGINE_LOG when that is set.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define DISCOVERY_DELAY_US 300000
#define STATE_DISCOVERING 0
#define STATE_PLAYING 1
#define STATE_TIMEOUT 1000

static JavaVM *g_vm;
static jclass g_controller;
static jmethodID g_callback;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static char *g_boxes;          /* the last discovery's answer, NULL when no box answered */
static int g_box_count;
static int g_discovering;
static int g_discovery_done;
static int g_generation;       /* bumped to drop a discovery in flight */
static int g_paused;
static int g_buffered_ms = 75;
static char g_host[64];

static void say(const char *fmt, ...) {
    char line[256];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    fprintf(stderr, "engine: %s\n", line);
    fflush(stderr);
    const char *log = getenv("AF_ENGINE_LOG");
    FILE *f = log ? fopen(log, "a") : NULL;
    if (f) {
        fprintf(f, "engine: %s\n", line);
        fclose(f);
    }
}

/* Copies the string value of "key" found between start and end into out; 0 when absent. */
static int field(const char *start, const char *end, const char *key, char *out, size_t n) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *p = strstr(start, quoted);
    if (!p || (end && p >= end)) return 0;
    p = strchr(p + strlen(quoted), ':');
    if (!p) return 0;
    while (*++p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') {}
    if (*p != '"') return 0;
    const char *q = strchr(++p, '"');
    if (!q) return 0;
    size_t len = (size_t)(q - p) < n - 1 ? (size_t)(q - p) : n - 1;
    memcpy(out, p, len);
    out[len] = 0;
    return 1;
}

/* Finds the box whose ipaddress is host (or the first box when host is empty) and copies its
 * value of key; 0 when there is no such box. Caller holds g_lock. */
static int box_field(const char *host, const char *key, char *out, size_t n) {
    if (!g_boxes) return 0;
    for (const char *box = strstr(g_boxes, "\"config\""); box; ) {
        const char *next = strstr(box + 8, "\"config\"");
        char ip[64];
        if (!host[0] || (field(box, next, "ipaddress", ip, sizeof ip) && strcmp(ip, host) == 0))
            return field(box, next, key, out, n);
        box = next;
    }
    return 0;
}

static int count_boxes(const char *json) {
    int count = 0;
    for (const char *p = strstr(json, "\"config\""); p; p = strstr(p + 8, "\"config\"")) count++;
    return count;
}

static char *read_boxes(void) {
    const char *path = getenv("AF_BOXES");
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *json = calloc(1, size + 1);
    if (json && fread(json, 1, size, f) != (size_t)size) {
        free(json);
        json = NULL;
    }
    fclose(f);
    if (json && count_boxes(json) == 0) {
        free(json);
        json = NULL;
    }
    return json;
}

static void *discover(void *arg) {
    int generation = (int)(long)arg;
    usleep(DISCOVERY_DELAY_US);
    char *json = read_boxes();

    pthread_mutex_lock(&g_lock);
    if (generation != g_generation) {
        pthread_mutex_unlock(&g_lock);
        free(json);
        return NULL;
    }
    free(g_boxes);
    g_boxes = json;
    g_box_count = json ? count_boxes(json) : 0;
    g_discovering = 0;
    g_discovery_done = 1;
    if (json && !g_host[0]) {
        char ip[64];
        if (box_field("", "ipaddress", ip, sizeof ip)) snprintf(g_host, sizeof g_host, "%s", ip);
    }
    say(g_box_count ? "discovery found %d boxes" : "discovery found no box", g_box_count);
    char *answer = json ? strdup(json) : NULL;
    pthread_mutex_unlock(&g_lock);

    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) == JNI_OK) {
        jstring ips = answer ? (*env)->NewStringUTF(env, answer) : NULL;
        (*env)->CallStaticVoidMethod(env, g_controller, g_callback, ips);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    free(answer);
    return NULL;
}

static void start_discovery(void) {
    pthread_t thread;
    pthread_mutex_lock(&g_lock);
    g_discovering = 1;
    int generation = ++g_generation;
    say("discovery started");
    pthread_mutex_unlock(&g_lock);
    if (pthread_create(&thread, NULL, discover, (void *)(long)generation) == 0) pthread_detach(thread);
}

static jstring string_or_null(JNIEnv *env, const char *value) {
    return value && value[0] ? (*env)->NewStringUTF(env, value) : NULL;
}

/* Copies the value of key of the box at host ("" for the first box) into out, under the lock. */
static void locked_field(const char *host, const char *key, char *out, size_t n) {
    pthread_mutex_lock(&g_lock);
    box_field(host, key, out, n);
    pthread_mutex_unlock(&g_lock);
}

/* The connected box's value of key, or NULL. */
static jstring connected_field(JNIEnv *env, const char *key) {
    char value[128] = "";
    locked_field(g_host, key, value, sizeof value);
    return string_or_null(env, value);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass controller = (*env)->FindClass(env, "com/fendador/afaudiolib/bll/colleagues/NativeController");
    if (!controller) return JNI_ERR;
    g_controller = (*env)->NewGlobalRef(env, controller);
    g_callback = (*env)->GetStaticMethodID(env, controller, "nativeDiscoveryCallback", "(Ljava/lang/String;)V");
    return g_callback ? JNI_VERSION_1_6 : JNI_ERR;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_fendador_afaudiolib_bll_colleagues_NativeController_##name

NATIVE(void, nativeStartDiscovery)(JNIEnv *env, jclass cls) {
    start_discovery();
}

NATIVE(void, nativeStopDiscovery)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    g_generation++;
    g_discovering = 0;
    say("discovery stopped");
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, nativeInit)(JNIEnv *env, jclass cls, jint sampleRate, jint bufferSize) {
    pthread_mutex_lock(&g_lock);
    g_paused = 0;
    say("init rate %d buffer %d", sampleRate, bufferSize);
    pthread_mutex_unlock(&g_lock);
    start_discovery();
}

NATIVE(void, nativeDestroy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    g_generation++;
    g_discovering = 0;
    g_discovery_done = 0;
    g_paused = 1;
    free(g_boxes);
    g_boxes = NULL;
    g_box_count = 0;
    g_host[0] = 0;
    say("destroyed");
    pthread_mutex_unlock(&g_lock);
}

NATIVE(jboolean, nativeSetHost)(JNIEnv *env, jclass cls, jstring host, jint channel) {
    const char *ip = (*env)->GetStringUTFChars(env, host, NULL);
    pthread_mutex_lock(&g_lock);
    snprintf(g_host, sizeof g_host, "%s", ip);
    say("host %s channel %d", g_host, channel);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, host, ip);
    return JNI_TRUE;
}

NATIVE(jstring, nativeGetHost)(JNIEnv *env, jclass cls) {
    char host[64];
    pthread_mutex_lock(&g_lock);
    snprintf(host, sizeof host, "%s", g_host);
    pthread_mutex_unlock(&g_lock);
    return string_or_null(env, host);
}

NATIVE(void, nativeAudioPause)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    g_paused = 1;
    say("paused");
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, nativeAudioResume)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    g_paused = 0;
    say("resumed");
    pthread_mutex_unlock(&g_lock);
}

NATIVE(jint, nativeGetState)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int state = g_discovering ? STATE_DISCOVERING
              : g_box_count == 0 ? (g_discovery_done ? STATE_TIMEOUT : STATE_DISCOVERING)
              : g_paused ? STATE_DISCOVERING : STATE_PLAYING;
    pthread_mutex_unlock(&g_lock);
    return state;
}

NATIVE(jstring, nativeGetSerialNumber)(JNIEnv *env, jclass cls) {
    return connected_field(env, "waioSerialNumber");
}

NATIVE(jstring, nativeGetFirstSerialNumber)(JNIEnv *env, jclass cls) {
    char serial[128] = "";
    locked_field("", "waioSerialNumber", serial, sizeof serial);
    return string_or_null(env, serial);
}

NATIVE(jboolean, nativeHasAudio)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int audio = g_box_count > 0 && !g_paused;
    pthread_mutex_unlock(&g_lock);
    return audio ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, nativeSetBufferSize)(JNIEnv *env, jclass cls, jint bufferSize) {
    pthread_mutex_lock(&g_lock);
    g_buffered_ms = bufferSize;
    say("buffer %d ms", bufferSize);
    pthread_mutex_unlock(&g_lock);
}

NATIVE(jint, nativeBuffered)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int buffered = g_buffered_ms;
    pthread_mutex_unlock(&g_lock);
    return buffered;
}

NATIVE(void, nativeSetChannel)(JNIEnv *env, jclass cls, jint channel) {
    pthread_mutex_lock(&g_lock);
    say("channel %d", channel);
    pthread_mutex_unlock(&g_lock);
}

NATIVE(jint, nativeGetAudioMode)(JNIEnv *env, jclass cls) {
    char mode[16] = "";
    locked_field(g_host, "waioMode", mode, sizeof mode);
    return strcmp(mode, "mono") == 0 ? 1 : 2;
}

NATIVE(jstring, nativeGetDiscoveredApbs)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    jstring boxes = string_or_null(env, g_boxes);
    pthread_mutex_unlock(&g_lock);
    return boxes;
}

NATIVE(jboolean, nativeIsDiscoveryFinished)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int finished = g_discovery_done && !g_discovering;
    pthread_mutex_unlock(&g_lock);
    return finished ? JNI_TRUE : JNI_FALSE;
}

/* This machine's first IPv4 interface that is up and not loopback, else loopback. */
static int local_interface(char *ip, size_t ip_len, char *name, size_t name_len) {
    struct ifaddrs *list, *a;
    snprintf(ip, ip_len, "127.0.0.1");
    snprintf(name, name_len, "lo");
    if (getifaddrs(&list) != 0) return 0;
    for (a = list; a; a = a->ifa_next) {
        if (a->ifa_addr && a->ifa_addr->sa_family == AF_INET && (a->ifa_flags & IFF_UP)
                && !(a->ifa_flags & IFF_LOOPBACK)) {
            inet_ntop(AF_INET, &((struct sockaddr_in *)a->ifa_addr)->sin_addr, ip, ip_len);
            snprintf(name, name_len, "%s", a->ifa_name);
            break;
        }
    }
    freeifaddrs(list);
    return 1;
}

NATIVE(jstring, nativeGetLocalIp)(JNIEnv *env, jclass cls) {
    char ip[64], name[64];
    local_interface(ip, sizeof ip, name, sizeof name);
    return (*env)->NewStringUTF(env, ip);
}

NATIVE(jstring, nativeGetLocalMac)(JNIEnv *env, jclass cls) {
    char ip[64], name[64], path[128], mac[32] = "";
    local_interface(ip, sizeof ip, name, sizeof name);
    snprintf(path, sizeof path, "/sys/class/net/%s/address", name);
    FILE *f = fopen(path, "r");
    if (f) {
        if (fgets(mac, sizeof mac, f)) mac[strcspn(mac, "\n")] = 0;
        fclose(f);
    }
    return string_or_null(env, mac);
}
