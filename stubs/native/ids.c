/*
 * Stand-in for the native library "ids" that ShaderLoader loads. The real library hands out the
 * four parts of the key that decrypts the hidden shaders; this one hands back empty parts, so no
 * key is formed and ShaderLoader.readShader returns null.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_melvimex_toollery_util_ShaderLoader_getGFromJNI(JNIEnv *env, jobject self) {
    return empty(env);
}

JNIEXPORT jstring JNICALL Java_com_melvimex_toollery_util_ShaderLoader_getJFromJNI(JNIEnv *env, jobject self) {
    return empty(env);
}

JNIEXPORT jstring JNICALL Java_com_melvimex_toollery_util_ShaderLoader_getHFromJNI(JNIEnv *env, jobject self) {
    return empty(env);
}

JNIEXPORT jstring JNICALL Java_com_melvimex_toollery_util_ShaderLoader_getIFromJNI(JNIEnv *env, jobject self) {
    return empty(env);
}
