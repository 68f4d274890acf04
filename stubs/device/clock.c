/*
 * Stand-in for the board's millisecond clock (com.fenlavan.system.Clock,
 * which the runtime's System.currentTimeMillis reads): the host's clock.
 */
#include <jni.h>
#include <time.h>

JNIEXPORT jlong JNICALL Java_com_fenlavan_system_Clock_getTickCount(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}
