/*
 * Stand-in for the board's external interrupt pins INT0..INT5: which task
 * registered each pin, its trigger mode (kept and read back), and the bits of
 * interrupts fired and not yet taken by extint_waitOnEvent. The pins
 * themselves are stood in for by stub.InterruptPin.fire.
 */
#include <pthread.h>
#include "device.h"

#define NINT 6
#define CMD_GET_TRIGGER 0
#define CMD_SET_LEVEL 1
#define CMD_SET_EDGE 2
#define OWNED_BYPROCESS 1

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t fired = PTHREAD_COND_INITIALIZER;
static int owner[NINT];     /* registering task, 0: none */
static int edge[NINT];      /* 1: edge triggered, 0: level triggered */
static int pending;         /* bit n: INTn fired */

static int other_owner(int n)
{
    return owner[n] != 0 && owner[n] != JVM_TASK_ID;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_ExternalInterrupt_extint_1Register(JNIEnv *env, jclass c, jint n)
{
    int r = OWNED_BYPROCESS;
    if (n < 0 || n >= NINT)
        return -1;
    pthread_mutex_lock(&mu);
    if (!other_owner(n)) {
        owner[n] = JVM_TASK_ID;
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_ExternalInterrupt_extint_1Unregister(JNIEnv *env, jclass c, jint n)
{
    int r = OWNED_BYPROCESS;
    if (n < 0 || n >= NINT)
        return -1;
    pthread_mutex_lock(&mu);
    if (!other_owner(n)) {
        owner[n] = 0;
        pending &= ~(1 << n);
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_ExternalInterrupt_extint_1ManageTrigger(JNIEnv *env, jclass c, jint cmd, jint n)
{
    int r = -1;
    if (n < 0 || n >= NINT)
        return -1;
    pthread_mutex_lock(&mu);
    if (cmd == CMD_GET_TRIGGER)
        r = edge[n] ? CMD_SET_EDGE : CMD_SET_LEVEL;
    else if (other_owner(n))
        r = OWNED_BYPROCESS;
    else if (cmd == CMD_SET_LEVEL || cmd == CMD_SET_EDGE) {
        edge[n] = cmd == CMD_SET_EDGE;
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_ExternalInterruptThread_extint_1waitOnEvent(JNIEnv *env, jclass c)
{
    int bits;
    pthread_mutex_lock(&mu);
    while (pending == 0)
        pthread_cond_wait(&fired, &mu);
    bits = pending;
    pending = 0;
    pthread_mutex_unlock(&mu);
    return bits;
}

/* The pin: a pulse on INTn, latched while the interrupt is registered. */
JNIEXPORT void JNICALL Java_stub_InterruptPin_fire(JNIEnv *env, jclass c, jint n)
{
    if (n < 0 || n >= NINT) {
        throw_new(env, "java/lang/IllegalArgumentException", "no such interrupt");
        return;
    }
    pthread_mutex_lock(&mu);
    if (owner[n] != 0) {
        pending |= 1 << n;
        pthread_cond_broadcast(&fired);
    }
    pthread_mutex_unlock(&mu);
}
