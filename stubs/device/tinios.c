/*
 * Stand-in for the board's firmware: the OS, task, security and debug
 * calls behind com.fenlavan.system.TINIOS, Security and Debug. The board's
 * fixed facts are made up in one place below; what the API sets is kept in
 * memory and read back; uptime, free RAM, stack use and random numbers come
 * from the host; tasks go through the task table of device.c; SHA-1 is the
 * JDK's MessageDigest, called back through JNI.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/sysinfo.h>
#include <time.h>
#include <unistd.h>
#include "device.h"

extern char **environ;

/* ---- The board's fixed facts (made up by the stand-in) ---- */
#define CPU_ID           0x190         /* DS80C400 */
#define CRYSTAL_HZ       18432000
#define CLOCK_MULTIPLIER 4
#define FIRMWARE_VERSION "1.17"
#define HW_VERSION       "C"
#define THREAD_LIMIT     32
#define MAX_SERIAL_PORT  4             /* serial ports 0..4 */
/* 8-byte serial number, least significant byte first */
static const unsigned char SERIAL_NUMBER[8] = { 0x89, 0x4E, 0x3C, 0x12, 0x07, 0x00, 0x00, 0x5A };
/* Nothing survives a restart of the stand-in: every start is a master erase
 * with a clear heap (TINIOS.MASTER_ERASE_OCCURRED | HEAP_CLEAR_OCCURRED). */
#define BOOT_STATE       (2 | 4)

/* ---- What the API sets, kept in memory ---- */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct timespec boot_time;
static char time_zone[64];
static int time_zone_len;
static int watchdog_timeout;
static struct timespec watchdog_fed;
static jbyte debug_state;              /* a set bit disables that output */
static int console_output = 1;
static int stack_size;                 /* 0: not set yet */
static unsigned char recovery_hash[64];
static int recovery_hash_len = -1;     /* -1: none set */
static int blast_type;                 /* TINIOS.BLAST_HEAP / BLAST_ALL */
static int por_disabled;
static int irda_clock_high;
static int search_enable = 1;
static int port_enable[MAX_SERIAL_PORT + 1] = { 1 };
static int port_rtscts[MAX_SERIAL_PORT + 1];
static int port_address[MAX_SERIAL_PORT + 1];
static int port_divisor[MAX_SERIAL_PORT + 1];

__attribute__((constructor)) static void power_on(void)
{
    clock_gettime(CLOCK_MONOTONIC, &boot_time);
}

static int valid_port(int port) { return port >= 0 && port <= MAX_SERIAL_PORT; }

/* ---- TINIOS: facts, settings ---- */
#define TINIOS(name) Java_com_fenlavan_system_TINIOS_##name

JNIEXPORT jlong JNICALL TINIOS(uptimeMillis)(JNIEnv *env, jclass c)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return ((jlong)(now.tv_sec - boot_time.tv_sec) * 1000000000 + now.tv_nsec - boot_time.tv_nsec) / 1000000;
}

JNIEXPORT jint JNICALL TINIOS(getCPU)(JNIEnv *env, jclass c) { return CPU_ID; }
JNIEXPORT jint JNICALL TINIOS(getCrystalSpeed)(JNIEnv *env, jclass c) { return CRYSTAL_HZ; }
JNIEXPORT jint JNICALL TINIOS(getClockMultiplier)(JNIEnv *env, jclass c) { return CLOCK_MULTIPLIER; }
JNIEXPORT jint JNICALL TINIOS(getBootState)(JNIEnv *env, jclass c) { return BOOT_STATE; }
JNIEXPORT jint JNICALL TINIOS(getProcessLimit)(JNIEnv *env, jclass c) { return MAX_TASKS; }
JNIEXPORT jint JNICALL TINIOS(getThreadLimit)(JNIEnv *env, jclass c) { return THREAD_LIMIT; }

JNIEXPORT jbyteArray JNICALL TINIOS(wos_1getTINIOSFirmwareVersionNative)(JNIEnv *env, jclass c)
{
    jbyteArray a = (*env)->NewByteArray(env, strlen(FIRMWARE_VERSION));
    if (a)
        (*env)->SetByteArrayRegion(env, a, 0, strlen(FIRMWARE_VERSION), (const jbyte *)FIRMWARE_VERSION);
    return a;
}

JNIEXPORT jint JNICALL TINIOS(getFreeRAMNative)(JNIEnv *env, jclass c)
{
    struct sysinfo si;
    if (sysinfo(&si) != 0)
        return 0;
    unsigned long long f = (unsigned long long)si.freeram * si.mem_unit;
    return f > INT_MAX ? INT_MAX : (jint)f;
}

/* bytes of the calling thread's stack in use */
JNIEXPORT jint JNICALL TINIOS(getCurrentStackUsage)(JNIEnv *env, jclass c)
{
    pthread_attr_t a;
    void *base;
    size_t size;
    char here;
    if (pthread_getattr_np(pthread_self(), &a) != 0)
        return 0;
    pthread_attr_getstack(&a, &base, &size);
    pthread_attr_destroy(&a);
    return (jint)((char *)base + size - &here);
}

JNIEXPORT jint JNICALL TINIOS(getStackSize)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    if (stack_size == 0) {             /* until set: the host's default */
        pthread_attr_t a;
        size_t size = 0;
        pthread_attr_init(&a);
        pthread_attr_getstacksize(&a, &size);
        pthread_attr_destroy(&a);
        stack_size = size > INT_MAX ? INT_MAX : (int)size;
    }
    int r = stack_size;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void JNICALL TINIOS(setStackSizeNative)(JNIEnv *env, jclass c, jint bytes)
{
    pthread_mutex_lock(&mu);
    stack_size = bytes;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL TINIOS(getSetTimeZoneNative)(JNIEnv *env, jclass c, jboolean set, jbyteArray tz)
{
    jsize n = (*env)->GetArrayLength(env, tz);
    pthread_mutex_lock(&mu);
    if (set) {
        time_zone_len = n < (jsize)sizeof time_zone ? n : (jsize)sizeof time_zone;
        (*env)->GetByteArrayRegion(env, tz, 0, time_zone_len, (jbyte *)time_zone);
    } else {
        (*env)->SetByteArrayRegion(env, tz, 0, n < time_zone_len ? n : time_zone_len, (jbyte *)time_zone);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL TINIOS(watchdog_1setTimeoutNative)(JNIEnv *env, jclass c, jint timeout)
{
    pthread_mutex_lock(&mu);
    watchdog_timeout = timeout;
    clock_gettime(CLOCK_MONOTONIC, &watchdog_fed);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL TINIOS(watchdog_1feedDogNative)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    clock_gettime(CLOCK_MONOTONIC, &watchdog_fed);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jbyte JNICALL TINIOS(sys_1getDebugMessageStateNative)(JNIEnv *env, jclass c) { return debug_state; }
JNIEXPORT void JNICALL TINIOS(sys_1setDebugMessageStateNative)(JNIEnv *env, jclass c, jbyte s) { debug_state = s; }
JNIEXPORT jboolean JNICALL TINIOS(getSlushConsoleOutputNative)(JNIEnv *env, jclass c) { return console_output; }
JNIEXPORT void JNICALL TINIOS(setSlushConsoleOutputNative)(JNIEnv *env, jclass c, jboolean on) { console_output = on; }
JNIEXPORT void JNICALL TINIOS(wos_1blastHeapOnRebootNative)(JNIEnv *env, jclass c, jint type) { blast_type = type; }
JNIEXPORT void JNICALL TINIOS(sys_1disablePORNative)(JNIEnv *env, jclass c) { por_disabled = 1; }

JNIEXPORT jboolean JNICALL TINIOS(getRecoveryHash)(JNIEnv *env, jclass c, jbyteArray buf)
{
    pthread_mutex_lock(&mu);
    int n = recovery_hash_len;
    if (n >= 0) {
        jsize len = (*env)->GetArrayLength(env, buf);
        (*env)->SetByteArrayRegion(env, buf, 0, n < len ? n : len, (jbyte *)recovery_hash);
    }
    pthread_mutex_unlock(&mu);
    return n >= 0;
}

JNIEXPORT void JNICALL TINIOS(setRecoveryHash)(JNIEnv *env, jclass c, jbyteArray buf)
{
    jsize len = (*env)->GetArrayLength(env, buf);
    pthread_mutex_lock(&mu);
    recovery_hash_len = len < (jsize)sizeof recovery_hash ? len : (jsize)sizeof recovery_hash;
    (*env)->GetByteArrayRegion(env, buf, 0, recovery_hash_len, (jbyte *)recovery_hash);
    pthread_mutex_unlock(&mu);
}

/* The board restarts: every task ends, and so does this JVM. */
JNIEXPORT jint JNICALL TINIOS(rebootNative)(JNIEnv *env, jclass c)
{
    int ids[MAX_TASKS], n = task_ids(ids, MAX_TASKS);
    for (int i = 0; i < n; i++)
        task_kill(ids[i]);
    fflush(NULL);
    _exit(0);
}

/* ---- TINIOS: serial ports ---- */
JNIEXPORT void JNICALL TINIOS(enableSer1)(JNIEnv *env, jclass c, jboolean on) { port_enable[1] = on; }

JNIEXPORT jboolean JNICALL TINIOS(getRTSCTSFlowControlEnable)(JNIEnv *env, jclass c, jint port)
{
    return valid_port(port) && port_rtscts[port];
}

JNIEXPORT jboolean JNICALL TINIOS(setRTSCTSFlowControlEnable)(JNIEnv *env, jclass c, jint port, jboolean on)
{
    if (!valid_port(port)) {
        throw_new(env, "javax/comm/UnsupportedCommOperationException", "Port doesn't exist");
        return JNI_FALSE;
    }
    port_rtscts[port] = on;
    return JNI_TRUE;
}

/* No installable serial handler is ever installed on the stand-in. */
JNIEXPORT jint JNICALL TINIOS(setSerialInstallableHandler)(JNIEnv *env, jclass c, jint op, jint port, jbyteArray arg)
{
    char msg[64];
    snprintf(msg, sizeof msg, "No installable serial handler for port %d", port);
    throw_new(env, "java/lang/NoSuchMethodException", msg);
    return -1;
}

/* OS dispatch: op codes and argument bytes as TINIOS lays them out */
JNIEXPORT jint JNICALL TINIOS(tinios_1DispatchNative)(JNIEnv *env, jclass c, jint op, jbyteArray arg)
{
    jsize len = (*env)->GetArrayLength(env, arg);
    jbyte a[4] = { 0 };
    (*env)->GetByteArrayRegion(env, arg, 0, len < 4 ? len : 4, a);
    int port = a[0] & 0xFF, r = 0;

    pthread_mutex_lock(&mu);
    switch (op) {
    case 0:             /* get serial port enable {port} */
        r = valid_port(port) && port_enable[port];
        break;
    case 1:             /* set serial port enable {port, on} */
        if (valid_port(port))
            port_enable[port] = a[1] != 0;
        break;
    case 2:             /* get search enable: 0xFF when disabled */
        r = search_enable ? 1 : 0xFF;
        break;
    case 3:             /* set search enable {on} */
        search_enable = a[0] != 0;
        break;
    case 4:             /* get serial port address {port} */
        r = valid_port(port) ? port_address[port] : -1;
        break;
    case 5:             /* set serial port address {port, lo, mid, hi} */
        if (valid_port(port))
            port_address[port] = (a[1] & 0xFF) | (a[2] & 0xFF) << 8 | (a[3] & 0xFF) << 16;
        break;
    case 6:             /* IrDA clock pin state {high} */
        irda_clock_high = a[0] != 0;
        break;
    case 7:             /* serial number: 8 bytes */
        r = len < 8 ? len : 8;
        (*env)->SetByteArrayRegion(env, arg, 0, r, (const jbyte *)SERIAL_NUMBER);
        break;
    case 8:             /* hardware version text, its length */
        r = len < (jsize)strlen(HW_VERSION) ? len : (jsize)strlen(HW_VERSION);
        (*env)->SetByteArrayRegion(env, arg, 0, r, (const jbyte *)HW_VERSION);
        break;
    case 9:             /* get baud rate divisor {port} */
        r = valid_port(port) ? port_divisor[port] : -1;
        break;
    case 10:            /* set baud rate divisor {port, lo, hi} */
        if (valid_port(port))
            port_divisor[port] = (a[1] & 0xFF) | (a[2] & 0xFF) << 8;
        break;
    default:
        r = -1;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---- TINIOS: tasks ---- */
JNIEXPORT jint JNICALL TINIOS(wos_1getCurrentTaskIDNative)(JNIEnv *env, jclass c) { return JVM_TASK_ID; }

/* tasks 1 and 2 are the init tasks */
JNIEXPORT jboolean JNICALL TINIOS(wos_1isCurrentTaskInitNative)(JNIEnv *env, jclass c) { return JVM_TASK_ID <= 2; }

JNIEXPORT jint JNICALL TINIOS(wos_1getTaskIDsNative)(JNIEnv *env, jclass c, jintArray out)
{
    int ids[MAX_TASKS];
    jsize len = (*env)->GetArrayLength(env, out);
    int n = task_ids(ids, len < MAX_TASKS ? len : MAX_TASKS);
    (*env)->SetIntArrayRegion(env, out, 0, n, (jint *)ids);
    return n;
}

JNIEXPORT jint JNICALL TINIOS(wos_1getTaskNameNative)(JNIEnv *env, jclass c, jint id, jbyteArray name)
{
    int n = task_name(env, id, name);
    return n < 0 ? 0 : n;
}

JNIEXPORT jint JNICALL TINIOS(wos_1getTaskOwnerNative)(JNIEnv *env, jclass c, jint id)
{
    task_lock();
    struct task *t = task_get(id);
    int r = t ? t->owner : -1;
    task_unlock();
    return r;
}

JNIEXPORT void JNICALL TINIOS(wos_1setTaskOwnerNative)(JNIEnv *env, jclass c, jint id, jint owner)
{
    task_set_owner(id, owner);
}

/* -1: no such task, 0: not started, 1: running, 2: ended */
JNIEXPORT jint JNICALL TINIOS(wos_1getTaskStateNative)(JNIEnv *env, jclass c, jint id)
{
    task_lock();
    struct task *t = task_get(id);
    int r = !t ? -1 : t->exited ? 2 : t->started ? 1 : 0;
    task_unlock();
    return r;
}

JNIEXPORT jboolean JNICALL TINIOS(wos_1isTaskRunningNative)(JNIEnv *env, jclass c, jint id)
{
    task_lock();
    struct task *t = task_get(id);
    int r = t && t->started && !t->exited;
    task_unlock();
    return r;
}

/* op 0: kill task (arg 1 for a priority kill), op 1: change its priority to arg */
JNIEXPORT jint JNICALL TINIOS(wos_1dispatchNative)(JNIEnv *env, jclass c, jint op, jint id, jint arg)
{
    if (op == 0)
        return task_kill(id);
    if (op != 1)
        return -1;
    task_lock();
    struct task *t = task_get(id);
    if (t)
        t->priority = arg;
    task_unlock();
    return t ? 0 : -1;
}

/* Runs the image file as a host process, a new task owned by the current
 * task's owner; its id, or -1. env is not used by the stand-in. */
JNIEXPORT jint JNICALL TINIOS(execTINIImage)(JNIEnv *env, jclass c, jbyteArray file, jint envno)
{
    char path[PATH_MAX];
    jsize n = (*env)->GetArrayLength(env, file);
    if (n >= (jsize)sizeof path)
        return -1;
    (*env)->GetByteArrayRegion(env, file, 0, n, (jbyte *)path);
    path[n] = 0;
    if (access(path, X_OK) != 0)
        return -1;

    task_lock();
    int owner = task_get(JVM_TASK_ID)->owner;
    task_unlock();
    const char *base = strrchr(path, '/');
    struct task *t = task_new(base ? base + 1 : path, owner);
    if (!t)
        return -1;

    posix_spawn_file_actions_t fa;
    char *argv[] = { path, NULL };
    pid_t pid;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, 2, 1);
    int err = posix_spawn(&pid, path, &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    if (err != 0) {
        task_lock();
        t->id = 0;                     /* free the slot again */
        task_unlock();
        return -1;
    }
    task_start(t, pid);
    return t->id;
}

/* ---- Security ---- */
JNIEXPORT jint JNICALL Java_com_fenlavan_system_Security_getSystemRandomNative(JNIEnv *env, jclass c)
{
    jint r = 0;
    while (getrandom(&r, sizeof r, 0) != sizeof r)
        ;
    return r;
}

JNIEXPORT void JNICALL Java_com_fenlavan_system_Security_hashMessage(JNIEnv *env, jclass c,
    jbyteArray message, jint offset, jint length, jbyteArray hash, jint hashOffset, jbyteArray workspace)
{
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    if (!md)
        return;
    jmethodID get = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject d = (*env)->CallStaticObjectMethod(env, md, get, (*env)->NewStringUTF(env, "SHA-1"));
    if ((*env)->ExceptionCheck(env))
        return;
    (*env)->CallVoidMethod(env, d, (*env)->GetMethodID(env, md, "update", "([BII)V"), message, offset, length);
    if ((*env)->ExceptionCheck(env))
        return;
    jbyteArray r = (*env)->CallObjectMethod(env, d, (*env)->GetMethodID(env, md, "digest", "()[B"));
    if ((*env)->ExceptionCheck(env))
        return;
    jbyte buf[20];
    (*env)->GetByteArrayRegion(env, r, 0, 20, buf);
    (*env)->SetByteArrayRegion(env, hash, hashOffset, 20, buf);
}

/* ---- Debug: the board's debug output, to stderr, unless switched off by
 * the bit-bang bit (0x02) of the debug message state ---- */
JNIEXPORT void JNICALL Java_com_fenlavan_system_Debug_dump__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring s)
{
    if (debug_state & 0x02)
        return;
    if (!s) {
        fprintf(stderr, "null\n");
        return;
    }
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    if (!u)
        return;
    fprintf(stderr, "%s\n", u);
    (*env)->ReleaseStringUTFChars(env, s, u);
}

JNIEXPORT void JNICALL Java_com_fenlavan_system_Debug_dump__I(JNIEnv *env, jclass c, jint i)
{
    if (!(debug_state & 0x02))
        fprintf(stderr, "%d\n", i);
}
