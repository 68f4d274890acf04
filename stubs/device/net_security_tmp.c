/*
 * Stand-in for the board's firmware, TEMPORARY: the few TINIOS and Security
 * natives that TININet and DHCPClient reach (current task and its owner for
 * the admin check, uptime, random numbers), until tinios.c is merged.
 * Drop this file at that merge.
 */
#include <stdlib.h>
#include <sys/random.h>
#include <time.h>
#include "device.h"

JNIEXPORT jint JNICALL Java_com_fenlavan_system_TINIOS_wos_1getCurrentTaskIDNative(JNIEnv *env, jclass c)
{
    return JVM_TASK_ID;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_TINIOS_wos_1getTaskOwnerNative(JNIEnv *env, jclass c, jint id)
{
    struct task *t = task_get(id);
    return t ? t->owner : -1;
}

JNIEXPORT jlong JNICALL Java_com_fenlavan_system_TINIOS_uptimeMillis(JNIEnv *env, jclass c)
{
    struct timespec ts;
    clock_gettime(CLOCK_BOOTTIME, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_Security_getSystemRandomNative(JNIEnv *env, jclass c)
{
    jint r = 0;
    if (getrandom(&r, sizeof r, 0) != sizeof r)
        r = rand();
    return r;
}
