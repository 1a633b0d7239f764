/* Stand-in for libm1whisper (the on-device recognizer OfflineWhisper loads): the recognizer and its model
   cannot be had here, so it opens any existing model file and recognizes no segments. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/stat.h>

struct model { int open; };

JNIEXPORT jlong JNICALL
Java_com_weldelia_android_OfflineWhisper_nativeOpen(JNIEnv *env, jobject self, jstring path)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	struct stat info;
	int found;
	struct model *handle = NULL;

	if (name == NULL)
		return 0;
	found = stat(name, &info) == 0 && S_ISREG(info.st_mode);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (found && (handle = malloc(sizeof *handle)) != NULL)
		handle->open = 1;
	return (jlong)(intptr_t)handle;
}

JNIEXPORT jobjectArray JNICALL
Java_com_weldelia_android_OfflineWhisper_nativeTranscribe(JNIEnv *env, jobject self, jlong pointer,
	jfloatArray audio, jstring language, jint threads)
{
	jclass segment = (*env)->FindClass(env, "com/weldelia/android/OfflineWhisperSegment");

	if (segment == NULL)
		return NULL;
	return (*env)->NewObjectArray(env, 0, segment, NULL);
}

JNIEXPORT void JNICALL
Java_com_weldelia_android_OfflineWhisper_nativeClose(JNIEnv *env, jobject self, jlong pointer)
{
	free((struct model *)(intptr_t)pointer);
}
