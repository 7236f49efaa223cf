/*
 * Stand-in for almain, the live555 RTSP client of the camera's stream, which can't run here (no
 * camera streams to this machine): start answers that the stream started (0) for any url and
 * receives nothing, so no frame reaches Live555Handler.onFrame from here; shutDown ends nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_tortador_mr100_jni_Live555Handler_start(JNIEnv *env, jclass cls, jstring url) {
    return url == NULL ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_tortador_mr100_jni_Live555Handler_shutDown(JNIEnv *env, jclass cls) {
}
