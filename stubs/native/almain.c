/*
 * Stand-in for almain, the live555 RTSP client of the camera's stream (the camera can't be had
 * here). It speaks this project's own small framing instead of RTSP, which the stand-in camera
 * serves: start(url) connects over TCP to the url's host at STREAM_PORT, and a thread of its own
 * reads frames, each a four-byte big-endian length and then that many bytes (one H.264 NAL unit
 * with its start code), and hands each to Live555Handler.onFrame. start answers 0 when it
 * connected and -1 when it can't connect. shutDown shuts the socket down, which ends the thread,
 * and the thread closes the socket. shutDown doesn't wait for the thread: onFrame may be waiting
 * for the preview's lock, which the caller of shutDown holds.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define STREAM_PORT "6667"

struct stream {
    int fd;
    volatile int stopped;
    /* a global reference: a native thread can't find the test sandbox's classes by name */
    jclass handler;
    jmethodID onFrame;
};

static JavaVM *vm;
static struct stream *current;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int readFully(int fd, void *buffer, size_t length) {
    char *at = buffer;
    while (length > 0) {
        ssize_t got = recv(fd, at, length, 0);
        if (got <= 0) {
            return -1;
        }
        at += got;
        length -= (size_t) got;
    }
    return 0;
}

static void *receive(void *arg) {
    struct stream *s = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    uint8_t header[4];
    while (!s->stopped && readFully(s->fd, header, 4) == 0) {
        jsize length = (jsize) ((uint32_t) header[0] << 24 | header[1] << 16 | header[2] << 8 | header[3]);
        jbyte *frame = length >= 0 ? malloc((size_t) length + 1) : NULL;
        if (frame == NULL || readFully(s->fd, frame, length) != 0) {
            free(frame);
            break;
        }
        jbyteArray bytes = (*env)->NewByteArray(env, length);
        if (bytes != NULL && !s->stopped) {
            (*env)->SetByteArrayRegion(env, bytes, 0, length, frame);
            (*env)->CallStaticVoidMethod(env, s->handler, s->onFrame, bytes, length);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, bytes);
        free(frame);
    }
    pthread_mutex_lock(&lock);
    if (current == s) {
        current = NULL;
    }
    close(s->fd);
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, s->handler);
    free(s);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_tortador_mr100_jni_Live555Handler_shutDown(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (current != NULL) {
        current->stopped = 1;
        shutdown(current->fd, SHUT_RDWR);
        current = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_tortador_mr100_jni_Live555Handler_start(JNIEnv *env, jclass cls, jstring url) {
    if (url == NULL) {
        return -1;
    }
    Java_com_tortador_mr100_jni_Live555Handler_shutDown(env, cls);
    // the host stands between "://" and the next ':' or '/'
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    const char *from = strstr(chars, "://");
    from = from != NULL ? from + 3 : chars;
    char host[256];
    snprintf(host, sizeof host, "%.*s", (int) strcspn(from, ":/"), from);
    (*env)->ReleaseStringUTFChars(env, url, chars);

    struct addrinfo hints = {0}, *address;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, STREAM_PORT, &hints, &address) != 0) {
        return -1;
    }
    int fd = socket(address->ai_family, SOCK_STREAM, 0);
    int connected = fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) == 0;
    freeaddrinfo(address);
    if (!connected) {
        if (fd >= 0) {
            close(fd);
        }
        return -1;
    }
    struct stream *s = calloc(1, sizeof *s);
    s->fd = fd;
    s->handler = (*env)->NewGlobalRef(env, cls);
    s->onFrame = (*env)->GetStaticMethodID(env, cls, "onFrame", "([BI)V");
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&lock);
    current = s;
    pthread_mutex_unlock(&lock);
    pthread_t thread;
    if (pthread_create(&thread, NULL, receive, s) != 0) {
        pthread_mutex_lock(&lock);
        current = NULL;
        pthread_mutex_unlock(&lock);
        close(fd);
        (*env)->DeleteGlobalRef(env, s->handler);
        free(s);
        return -1;
    }
    pthread_detach(thread);
    return 0;
}
