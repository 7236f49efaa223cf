/*
 * Stand-in for native-lib, the trained gesture detector, which no served package can run.
 * caffeLoadModel checks that both model files exist and remembers that a model is loaded.
 * yeahDetect answers -1 until then. Afterwards its one rule: the pixel at the centre of the
 * bitmap decides the class: mostly red (red over 160, green and blue under 96) is 1, the photo
 * gesture; mostly green (green over 160, red and blue under 96) is 2, the record gesture; any
 * other colour is 0, no gesture.
 */
#include <jni.h>
#include <unistd.h>

static volatile int model_loaded = 0;

static int file_exists(JNIEnv *env, jstring path) {
    if (path == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int exists = access(chars, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return exists;
}

JNIEXPORT void JNICALL Java_com_sellebex_faceid_MainActivity_caffeLoadModel(
        JNIEnv *env, jclass cls, jstring caffemodel, jstring prototxt) {
    model_loaded = file_exists(env, caffemodel) && file_exists(env, prototxt);
}

JNIEXPORT jint JNICALL Java_com_sellebex_faceid_MainActivity_yeahDetect(
        JNIEnv *env, jclass cls, jobject bitmap) {
    if (!model_loaded || bitmap == NULL) return -1;
    jclass bitmap_class = (*env)->GetObjectClass(env, bitmap);
    jmethodID get_width = (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I");
    jmethodID get_height = (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I");
    jmethodID get_pixel = (*env)->GetMethodID(env, bitmap_class, "getPixel", "(II)I");
    jint width = (*env)->CallIntMethod(env, bitmap, get_width);
    jint height = (*env)->CallIntMethod(env, bitmap, get_height);
    jint pixel = (*env)->CallIntMethod(env, bitmap, get_pixel, width / 2, height / 2);
    if ((*env)->ExceptionCheck(env)) return -1;
    int red = (pixel >> 16) & 0xff, green = (pixel >> 8) & 0xff, blue = pixel & 0xff;
    if (red > 160 && green < 96 && blue < 96) return 1;
    if (green > 160 && red < 96 && blue < 96) return 2;
    return 0;
}
