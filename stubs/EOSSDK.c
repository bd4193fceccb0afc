/* Stand-in for the native library libEOSSDK, which can't be had here. Both native auth methods
 * write the string they receive to the Android log under the tag "EOSSDK", and do nothing else. */
#include <jni.h>

static void logAuth(JNIEnv *env, jstring uri) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "EOSSDK"), uri);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSSDK_auth(JNIEnv *env, jclass cls, jstring uri) {
	logAuth(env, uri);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSAuthHandlerActivity_auth(JNIEnv *env, jobject self, jstring uri) {
	logAuth(env, uri);
}
