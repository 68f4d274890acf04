/*
 * TEMPORARY stand-in for the board's firmware, only until the TINIOS natives
 * (stubs/device/tinios.c) are merged: the current task and a task's owner,
 * which TINIOS.getCurrentUID needs, and Debug's output, which DSFile's mounts
 * use. The lead drops this file at merge.
 */
#include <stdio.h>
#include "device.h"

JNIEXPORT jint JNICALL Java_com_fenlavan_system_TINIOS_wos_1getCurrentTaskIDNative(JNIEnv *env, jclass c)
{
    return JVM_TASK_ID;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_TINIOS_wos_1getTaskOwnerNative(JNIEnv *env, jclass c, jint id)
{
    task_lock();
    struct task *t = task_get(id);
    int owner = t ? t->owner : -1;
    task_unlock();
    return owner;
}

JNIEXPORT void JNICALL Java_com_fenlavan_system_Debug_dump__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring s)
{
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, "%s\n", u);
    (*env)->ReleaseStringUTFChars(env, s, u);
}

JNIEXPORT void JNICALL Java_com_fenlavan_system_Debug_dump__I(JNIEnv *env, jclass c, jint i)
{
    fprintf(stderr, "%d\n", i);
}
