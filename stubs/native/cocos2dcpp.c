/* Stand-in for the game's native library (libcocos2dcpp.so): the two natives that AppActivity calls. */
#include <jni.h>
#include <stdio.h>

/* The game's fixed orientation choice: landscape. */
JNIEXPORT jboolean JNICALL Java_com_taldaza_digimon_AppActivity_nativeIsLandScape(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

/* The game takes the signed-in player; here it is written to stderr (stdout is surefire's channel). */
JNIEXPORT void JNICALL Java_com_taldaza_digimon_AppActivity_notifyLianYunLoginInfo(JNIEnv *env, jclass cls,
		jstring username, jstring nick, jstring sessionID)
{
	const char *u = (*env)->GetStringUTFChars(env, username, NULL);
	const char *n = (*env)->GetStringUTFChars(env, nick, NULL);
	const char *s = (*env)->GetStringUTFChars(env, sessionID, NULL);
	fprintf(stderr, "notifyLianYunLoginInfo id=%s nick=%s session=%s\n", u, n, s);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, username, u);
	(*env)->ReleaseStringUTFChars(env, nick, n);
	(*env)->ReleaseStringUTFChars(env, sessionID, s);
}
