/*
 * Stand-in for the game's native engine, libClawApp, which is built with the NDK and is not part
 * of this repository. It implements the native methods that the Java side declares and renders
 * nothing: each method reports what it was told as one line of android.util.Log under the tag
 * "ClawApp", as the engine's own log would.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

static void report(JNIEnv *env, const char *format, ...)
{
	char line[512];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ClawApp"), (*env)->NewStringUTF(env, line));
}

/* Reads the asset's bytes from the descriptor, at most the first 256 of them. */
JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawActivity_nativeFillAndroidFD(JNIEnv *env, jclass cls, jobject fd, jint offset, jint length)
{
	jint handle = (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fd), "fd", "I"));
	char data[256];
	ssize_t read = pread(handle, data, length < (jint) sizeof data ? length : (jint) sizeof data, offset);
	report(env, "asset offset=%d length=%d: %.*s", offset, length, read < 0 ? 0 : (int) read, data);
}

/* The free build, with ads. */
JNIEXPORT jboolean JNICALL Java_com_norlania_BoomBeats_Game_isChartboostEnabled(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativeInit(JNIEnv *env, jclass cls, jint width, jint height)
{
	report(env, "init %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativeRender(JNIEnv *env, jclass cls)
{
	static int frames = 0;
	report(env, "frame %d", ++frames);
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativeKeyEvent(JNIEnv *env, jclass cls, jint action, jint keyCode)
{
	report(env, "key %d action %d", keyCode, action);
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativeAccelerometer(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	report(env, "accelerometer %.1f %.1f %.1f", x, y, z);
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativePause(JNIEnv *env, jclass cls)
{
	report(env, "pause");
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativeResume(JNIEnv *env, jclass cls)
{
	report(env, "resume");
}

static void purchase(JNIEnv *env, const char *what, jstring productId, jint quantity)
{
	const char *id = (*env)->GetStringUTFChars(env, productId, NULL);
	report(env, "%s %s %d", what, id, quantity);
	(*env)->ReleaseStringUTFChars(env, productId, id);
}

JNIEXPORT void JNICALL Java_com_norlania_inapp_InAppStore_nativeOnPurchaseSupport(JNIEnv *env, jclass cls, jboolean supported)
{
	report(env, "purchase support %s", supported ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_norlania_inapp_InAppStore_nativeOnPurchaseFail(JNIEnv *env, jclass cls, jstring productId, jint quantity)
{
	purchase(env, "purchase fail", productId, quantity);
}

JNIEXPORT void JNICALL Java_com_norlania_inapp_InAppStore_nativeOnPurchaseComplete(JNIEnv *env, jclass cls, jstring productId, jint quantity)
{
	purchase(env, "purchase complete", productId, quantity);
}

JNIEXPORT void JNICALL Java_com_norlania_inapp_InAppStore_nativeOnPurchaseRestore(JNIEnv *env, jclass cls, jstring productId, jint quantity)
{
	purchase(env, "purchase restore", productId, quantity);
}

/* The texts of ToastNotifier.ToastNotifications, in their order. */
JNIEXPORT jstring JNICALL Java_com_norlania_inapp_ToastNotifier_nativeGetIABNotification(JNIEnv *env, jclass cls, jint id)
{
	static const char *texts[] = { "Purchase successful", "Purchase cancelled", "Purchase failed",
		"Restore successful", "Restore failed", "Billing not supported", "Item restored" };
	return (*env)->NewStringUTF(env, id >= 0 && id < 7 ? texts[id] : "");
}
