/*
 * Stand-in for the native cloud-play protocol library libcx.so (NOT the real
 * product). It backs cn.selvilix.streaming.protocol.ProtocolProxy with a plain
 * TCP client speaking the stub hub's framing (see stubs/server/CloudServer.java):
 *   u8 type | u32 payload length | i64 pts | payload   (big-endian)
 *   1 = JSON protocol message, 2 = touch text, 3 = video, 4 = audio (pts in us)
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>

#define TYPE_PROTOCOL 1
#define TYPE_TOUCH    2
#define TYPE_VIDEO    3
#define TYPE_AUDIO    4
#define MAX_PAYLOAD   (16 * 1024 * 1024)

struct conn {
    jobject obj;              /* global ref of the ProtocolProxy */
    int fd;                   /* -1 until connected */
    int closed;               /* close() was called for this connection */
    int done;                 /* reader thread has finished with it */
    int refs;                 /* senders currently using the record */
    pthread_mutex_t wlock;    /* serialises writes on fd */
    char host[256];
    int port;
    struct conn *next;
};

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct conn *g_list;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Frees a record that is out of the list and no longer used. */
static void conn_free(JNIEnv *env, struct conn *c)
{
    if (c->fd >= 0)
        close(c->fd);
    (*env)->DeleteGlobalRef(env, c->obj);
    pthread_mutex_destroy(&c->wlock);
    free(c);
}

static void list_remove(struct conn *c)
{
    struct conn **p;
    for (p = &g_list; *p; p = &(*p)->next) {
        if (*p == c) {
            *p = c->next;
            return;
        }
    }
}

static void check_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int read_full(int fd, void *buf, size_t n)
{
    char *p = buf;
    while (n > 0) {
        ssize_t r = recv(fd, p, n, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            return -1;
        p += r;
        n -= (size_t)r;
    }
    return 0;
}

static int write_full(int fd, const void *buf, size_t n)
{
    const char *p = buf;
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR)
            continue;
        if (w <= 0)
            return -1;
        p += w;
        n -= (size_t)w;
    }
    return 0;
}

static int connect_to(const char *host, int port, char *err, size_t errlen)
{
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1, rc;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    rc = getaddrinfo(host, service, &hints, &res);
    if (rc != 0) {
        snprintf(err, errlen, "connect failed: %s:%d: %s", host, port, gai_strerror(rc));
        return -1;
    }
    snprintf(err, errlen, "connect failed: %s:%d: no address", host, port);
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        snprintf(err, errlen, "connect failed: %s:%d: %s", host, port, strerror(errno));
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static void *reader_main(void *arg)
{
    struct conn *c = arg;
    JNIEnv *env;
    jclass cls;
    jmethodID onConnected, onError, onAudio, onVideo, onProtocol;
    char err[512];
    unsigned char hdr[13];
    unsigned char *buf = NULL;
    size_t cap = 0;
    int fd, closed, free_now;

    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK)
        return NULL;

    /* The class comes from a non-system class loader: never FindClass here. */
    cls = (*env)->GetObjectClass(env, c->obj);
    onConnected = (*env)->GetMethodID(env, cls, "onConnected", "()V");
    onError = (*env)->GetMethodID(env, cls, "onError", "(ILjava/lang/String;)V");
    onAudio = (*env)->GetMethodID(env, cls, "onAudioPacket", "(J[BI)I");
    onVideo = (*env)->GetMethodID(env, cls, "onVideoPacket", "(J[BI)I");
    onProtocol = (*env)->GetMethodID(env, cls, "onProtocolPacket", "(Ljava/lang/String;)I");
    (*env)->DeleteLocalRef(env, cls);
    check_exception(env);
    if (!onConnected || !onError || !onAudio || !onVideo || !onProtocol)
        goto out;

    fd = connect_to(c->host, c->port, err, sizeof err);
    pthread_mutex_lock(&g_lock);
    closed = c->closed;
    if (fd >= 0 && !closed)
        c->fd = fd;
    pthread_mutex_unlock(&g_lock);

    if (fd < 0 || closed) {
        if (fd >= 0)
            close(fd);
        if (!closed) {
            jstring s = (*env)->NewStringUTF(env, err);
            (*env)->CallVoidMethod(env, c->obj, onError, (jint)-4095, s);
            check_exception(env);
            (*env)->DeleteLocalRef(env, s);
        }
        goto out;
    }

    (*env)->CallVoidMethod(env, c->obj, onConnected);
    check_exception(env);

    for (;;) {
        uint32_t len;
        int64_t pts = 0;
        int i;

        if (read_full(fd, hdr, sizeof hdr) < 0)
            break;
        len = ((uint32_t)hdr[1] << 24) | ((uint32_t)hdr[2] << 16) |
              ((uint32_t)hdr[3] << 8) | (uint32_t)hdr[4];
        for (i = 5; i < 13; i++)
            pts = (int64_t)(((uint64_t)pts << 8) | hdr[i]);
        if (len > MAX_PAYLOAD)
            break;
        if (len + 1 > cap) {
            unsigned char *nb = realloc(buf, len + 1);
            if (!nb)
                break;
            buf = nb;
            cap = len + 1;
        }
        if (read_full(fd, buf, len) < 0)
            break;
        buf[len] = 0;

        if (hdr[0] == TYPE_PROTOCOL) {
            jstring s = (*env)->NewStringUTF(env, (const char *)buf);
            check_exception(env);
            if (s) {
                (*env)->CallIntMethod(env, c->obj, onProtocol, s);
                check_exception(env);
                (*env)->DeleteLocalRef(env, s);
            }
        } else if (hdr[0] == TYPE_VIDEO || hdr[0] == TYPE_AUDIO) {
            jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
            check_exception(env);
            if (a) {
                (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)buf);
                (*env)->CallIntMethod(env, c->obj, hdr[0] == TYPE_VIDEO ? onVideo : onAudio,
                                      (jlong)pts, a, (jint)len);
                check_exception(env);
                (*env)->DeleteLocalRef(env, a);
            }
        }
        /* other types are ignored */
    }

    pthread_mutex_lock(&g_lock);
    closed = c->closed;
    pthread_mutex_unlock(&g_lock);
    if (!closed) {
        jstring s = (*env)->NewStringUTF(env, "connection lost");
        (*env)->CallVoidMethod(env, c->obj, onError, (jint)-1, s);
        check_exception(env);
        (*env)->DeleteLocalRef(env, s);
    }

out:
    free(buf);
    pthread_mutex_lock(&g_lock);
    list_remove(c);
    c->done = 1;
    free_now = c->refs == 0;
    pthread_mutex_unlock(&g_lock);
    if (free_now)
        conn_free(env, c);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_cn_selvilix_streaming_protocol_ProtocolProxy_init(JNIEnv *env, jclass cls)
{
    /* Nothing to do: writes use MSG_NOSIGNAL, so SIGPIPE (the JVM's handler) is left alone. */
    (void)env;
    (void)cls;
}

JNIEXPORT void JNICALL
Java_cn_selvilix_streaming_protocol_ProtocolProxy_fini(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
}

JNIEXPORT void JNICALL
Java_cn_selvilix_streaming_protocol_ProtocolProxy_open(JNIEnv *env, jobject thiz,
                                                      jstring host, jint port)
{
    struct conn *c;
    const char *h;
    pthread_t tid;
    pthread_attr_t attr;
    int rc;

    c = calloc(1, sizeof *c);
    if (!c)
        return;
    c->fd = -1;
    c->port = port;
    if (host) {
        h = (*env)->GetStringUTFChars(env, host, NULL);
        if (h) {
            snprintf(c->host, sizeof c->host, "%s", h);
            (*env)->ReleaseStringUTFChars(env, host, h);
        }
    }
    c->obj = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_init(&c->wlock, NULL);

    pthread_mutex_lock(&g_lock);
    c->next = g_list;
    g_list = c;
    pthread_mutex_unlock(&g_lock);

    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    rc = pthread_create(&tid, &attr, reader_main, c);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        pthread_mutex_lock(&g_lock);
        list_remove(c);
        pthread_mutex_unlock(&g_lock);
        conn_free(env, c);
    }
}

JNIEXPORT void JNICALL
Java_cn_selvilix_streaming_protocol_ProtocolProxy_close(JNIEnv *env, jobject thiz)
{
    struct conn *c;

    /* Only signals the reader; never waits for it. */
    pthread_mutex_lock(&g_lock);
    for (c = g_list; c; c = c->next) {
        if (!c->closed && (*env)->IsSameObject(env, c->obj, thiz)) {
            c->closed = 1;
            if (c->fd >= 0)
                shutdown(c->fd, SHUT_RDWR);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

/* Sends one frame on this object's current connected, not-closed connection. */
static void send_frame(JNIEnv *env, jobject thiz, int type, jstring text)
{
    struct conn *c;
    const char *s;
    size_t len;
    unsigned char hdr[13];
    int free_now;

    if (!text)
        return;
    pthread_mutex_lock(&g_lock);
    for (c = g_list; c; c = c->next) {
        if (!c->closed && c->fd >= 0 && (*env)->IsSameObject(env, c->obj, thiz))
            break;
    }
    if (c)
        c->refs++;
    pthread_mutex_unlock(&g_lock);
    if (!c)
        return;

    s = (*env)->GetStringUTFChars(env, text, NULL);
    if (s) {
        len = strlen(s);
        memset(hdr, 0, sizeof hdr);   /* pts 0 */
        hdr[0] = (unsigned char)type;
        hdr[1] = (unsigned char)(len >> 24);
        hdr[2] = (unsigned char)(len >> 16);
        hdr[3] = (unsigned char)(len >> 8);
        hdr[4] = (unsigned char)len;
        pthread_mutex_lock(&c->wlock);
        if (write_full(c->fd, hdr, sizeof hdr) == 0)
            write_full(c->fd, s, len);
        pthread_mutex_unlock(&c->wlock);
        (*env)->ReleaseStringUTFChars(env, text, s);
    }

    pthread_mutex_lock(&g_lock);
    c->refs--;
    free_now = c->done && c->refs == 0;
    pthread_mutex_unlock(&g_lock);
    if (free_now)
        conn_free(env, c);
}

JNIEXPORT void JNICALL
Java_cn_selvilix_streaming_protocol_ProtocolProxy_touchSend(JNIEnv *env, jobject thiz,
                                                           jstring info)
{
    send_frame(env, thiz, TYPE_TOUCH, info);
}

JNIEXPORT void JNICALL
Java_cn_selvilix_streaming_protocol_ProtocolProxy_protocolSend(JNIEnv *env, jobject thiz,
                                                              jstring info)
{
    send_frame(env, thiz, TYPE_PROTOCOL, info);
}
