/*
 * Stand-in for the native panorama library (libpanorama) that
 * com.zenlavik.fnpanolib.PanoramaLibrary loads. It converts no images: dualfisheye2panorama
 * leaves the bitmaps untouched and returns false, fisheye2panorama returns an empty array, and
 * getMycstring returns a fixed string naming this stand-in.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_zenlavik_fnpanolib_PanoramaLibrary_dualfisheye2panorama(
        JNIEnv *env, jclass clazz, jobject leftBitmap, jobject rightBitmap,
        jint outWidth, jint outHeight, jint inHalfFOV, jint outHalfFOV,
        jint leftLensCenter, jint rightLensCenter, jint halfSrcDiameter,
        jint leftAngle, jint rightAngle)
{
    return JNI_FALSE;
}

JNIEXPORT jfloatArray JNICALL
Java_com_zenlavik_fnpanolib_PanoramaLibrary_fisheye2panorama(
        JNIEnv *env, jclass clazz, jfloat yawOffset, jfloat rollOffset,
        jint halfFOV, jint lensOffset, jint srcWidth, jint srcHeight, jint hMirror)
{
    return (*env)->NewFloatArray(env, 0);
}

JNIEXPORT jstring JNICALL
Java_com_zenlavik_fnpanolib_PanoramaLibrary_getMycstring(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "panorama stand-in");
}
