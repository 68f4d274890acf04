/*
 * Stand-in for the board's serial port driver (NativeComm, TININativeThread) and
 * for the port ownership services of javax.comm (CommPortIdentifier,
 * OwnershipEventThread). Ports serial0 to serial3 are loopbacks: what is written
 * to a port is read back from it. A port is owned while a handle on it is open.
 */
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <pthread.h>
#include "device.h"

#define PORTS 4
#define HANDLES 32
#define BUF 4096

/* NativeComm ioctl types */
#define WRITE 0
#define READ 1
#define IOCTL 2

/* SerialPortEvent types raised here */
#define DATA_AVAILABLE 1
#define OUTPUT_BUFFER_EMPTY 2

/* CommPortIdentifier device I/O control commands */
#define CPI_REGISTER 0
#define CPI_UNREGISTER 1
#define CPI_FIRE 2
#define CPI_WAIT 4
#define CPI_SET_OWNER 5
#define CPI_GET_OWNER 6

struct port {
    unsigned char buf[BUF];   /* bytes written, not yet read */
    int head, count;
    int handles;              /* open handles: owned while > 0 */
    int baud, databits, stopbits, parity;
    int events;               /* pending SerialPortEvent bits */
    int stop;                 /* stopEventThread asked */
    int listeners;            /* ownership listeners registered */
    int q[16], qhead, qcount; /* ownership events to deliver */
    char owner[256];
    int owner_len;
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static struct port ports[PORTS] = {
    [0 ... PORTS - 1] = { .baud = 115200, .databits = 8, .stopbits = 1 }
};
static int handle_port[HANDLES + 1];  /* port + 1 of an open handle, 0 if free */

static struct port *port_of(int handle)
{
    if (handle < 1 || handle > HANDLES || handle_port[handle] == 0)
        return NULL;
    return &ports[handle_port[handle] - 1];
}

JNIEXPORT jint JNICALL Java_com_fenlavan_comm_NativeComm_io_1openNative(JNIEnv *env, jclass c, jint port, jint mode)
{
    int h = -1;
    if (port < 0 || port >= PORTS)
        return -1;
    pthread_mutex_lock(&mu);
    for (int i = 1; i <= HANDLES; i++)
        if (handle_port[i] == 0) {
            struct port *p = &ports[port];
            if (p->handles++ == 0) {        /* opened afresh: nothing received yet */
                p->count = p->head = 0;
                p->events = 0;
            }
            handle_port[i] = port + 1;
            h = i;
            break;
        }
    pthread_mutex_unlock(&mu);
    return h;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_comm_NativeComm_io_1closeNative(JNIEnv *env, jclass c, jint handle)
{
    int r = -1;
    pthread_mutex_lock(&mu);
    struct port *p = port_of(handle);
    if (p) {
        p->handles--;
        handle_port[handle] = 0;
        pthread_cond_broadcast(&cv);
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_fenlavan_comm_NativeComm_io_1isHandleOpen(JNIEnv *env, jclass c, jint handle)
{
    pthread_mutex_lock(&mu);
    int open = port_of(handle) != NULL;
    pthread_mutex_unlock(&mu);
    return open;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_comm_NativeComm_io_1availableNative(JNIEnv *env, jclass c, jint handle)
{
    pthread_mutex_lock(&mu);
    struct port *p = port_of(handle);
    int n = p ? p->count : 0;
    pthread_mutex_unlock(&mu);
    return n;
}

/* Waits on cv until woken or, unless blocking, until the deadline; 0 once it has passed. */
static int wait_until(int block, struct timespec *deadline)
{
    if (block)
        return pthread_cond_wait(&cv, &mu) == 0;
    return pthread_cond_timedwait(&cv, &mu, deadline) != ETIMEDOUT;
}

static int port_ioctl(struct port *p, unsigned char *a, int n)
{
    if (n < 8)
        return -1;
    if (a[0] == 0) {
        int baud = a[1] << 24 | a[2] << 16 | a[3] << 8 | a[4];
        if (baud <= 0 || a[5] < 5 || a[5] > 8 || a[6] < 1 || a[6] > 3 || a[7] > 4)
            return -1;
        p->baud = baud;
        p->databits = a[5];
        p->stopbits = a[6];
        p->parity = a[7];
        return 0;
    }
    if (a[0] == 1) {
        for (int i = 0; i < 4; i++)
            a[1 + i] = p->baud >> (24 - 8 * i);
        a[5] = p->databits;
        a[6] = p->stopbits;
        a[7] = p->parity;
        return 0;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_comm_NativeComm_io_1ioctlNative(JNIEnv *env, jclass c, jint type,
        jint handle, jbyteArray array, jint offset, jint num, jint timeout, jboolean block)
{
    struct timespec deadline;
    int done = 0;
    if (num < 0 || offset < 0 || offset + num > (*env)->GetArrayLength(env, array)) {
        throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", NULL);
        return -1;
    }
    unsigned char *a = malloc(num + 1);
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += timeout / 1000 + (deadline.tv_nsec + (timeout % 1000) * 1000000L) / 1000000000L;
    deadline.tv_nsec = (deadline.tv_nsec + (timeout % 1000) * 1000000L) % 1000000000L;
    if (type != READ)
        (*env)->GetByteArrayRegion(env, array, offset, num, (jbyte *) a);
    pthread_mutex_lock(&mu);
    struct port *p = port_of(handle);
    if (!p)
        done = -1;
    else if (type == IOCTL)
        done = port_ioctl(p, a, num);
    else if (type == READ) {
        /* reads all num bytes, waiting for them unless the timeout passes first */
        while (done < num && (p = port_of(handle)) != NULL) {
            if (p->count == 0) {
                if (!wait_until(block, &deadline))
                    break;
                continue;
            }
            int k = p->count < num - done ? p->count : num - done;
            for (int i = 0; i < k; i++)
                a[done + i] = p->buf[(p->head + i) % BUF];
            p->head = (p->head + k) % BUF;
            p->count -= k;
            done += k;
            if (p->count == 0)
                p->events &= ~(1 << DATA_AVAILABLE);
            pthread_cond_broadcast(&cv);
        }
        if (!p && done == 0)
            done = -1;
    } else {
        /* loopback: the bytes written arrive at the port's own input */
        while (done < num && (p = port_of(handle)) != NULL) {
            if (p->count == BUF) {
                if (!wait_until(block, &deadline))
                    break;
                continue;
            }
            int k = BUF - p->count < num - done ? BUF - p->count : num - done;
            for (int i = 0; i < k; i++)
                p->buf[(p->head + p->count + i) % BUF] = a[done + i];
            p->count += k;
            done += k;
            p->events |= 1 << DATA_AVAILABLE;
            pthread_cond_broadcast(&cv);
        }
        if (p && num > 0) {
            p->events |= 1 << OUTPUT_BUFFER_EMPTY;
            pthread_cond_broadcast(&cv);
        }
    }
    pthread_mutex_unlock(&mu);
    if (done > 0 && type == READ)
        (*env)->SetByteArrayRegion(env, array, offset, done, (jbyte *) a);
    else if (type == IOCTL && done == 0)
        (*env)->SetByteArrayRegion(env, array, offset, num, (jbyte *) a);
    free(a);
    return done;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_comm_TININativeThread_waitOnSerialNative(JNIEnv *env, jclass c, jint port)
{
    int ev = 0;
    if (port < 0 || port >= PORTS)
        return 0;
    struct port *p = &ports[port];
    pthread_mutex_lock(&mu);
    while (!p->stop && !p->events)
        pthread_cond_wait(&cv, &mu);
    if (p->stop)
        p->stop = 0;
    else {
        while (!(p->events & (1 << ev)))
            ev++;
        p->events &= ~(1 << ev);
    }
    pthread_mutex_unlock(&mu);
    return ev;
}

JNIEXPORT void JNICALL Java_com_fenlavan_comm_TININativeThread_stopEventThread(JNIEnv *env, jclass c, jint port)
{
    if (port < 0 || port >= PORTS)
        return;
    pthread_mutex_lock(&mu);
    ports[port].stop = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_javax_comm_CommPortIdentifier_getOwned(JNIEnv *env, jclass c, jint port)
{
    if (port < 0 || port >= PORTS)
        return 0;
    pthread_mutex_lock(&mu);
    int owned = ports[port].handles > 0;
    pthread_mutex_unlock(&mu);
    return owned;
}

JNIEXPORT jint JNICALL Java_javax_comm_OwnershipEventThread_CommPortIdentifier_1DeviceIOControl(JNIEnv *env,
        jclass c, jint cmd, jbyteArray params, jbyteArray extra)
{
    jbyte pr[2] = { -1, 0 };
    char name[256];
    int r = 0, len = 0;
    (*env)->GetByteArrayRegion(env, params, 0, (*env)->GetArrayLength(env, params) < 2 ? 1 : 2, pr);
    if ((*env)->ExceptionCheck(env) || pr[0] < 0 || pr[0] >= PORTS)
        return -1;
    if (cmd == CPI_SET_OWNER) {
        len = (*env)->GetArrayLength(env, extra);
        if (len > (int) sizeof name)
            len = sizeof name;
        (*env)->GetByteArrayRegion(env, extra, 0, len, (jbyte *) name);
    }
    struct port *p = &ports[(int) pr[0]];
    pthread_mutex_lock(&mu);
    switch (cmd) {
    case CPI_REGISTER:
        p->listeners++;
        break;
    case CPI_UNREGISTER:
        if (--p->listeners == 0)
            p->qcount = 0;
        break;
    case CPI_FIRE:      /* reaches the listeners registered now */
        if (p->listeners > 0 && p->qcount < 16) {
            p->q[(p->qhead + p->qcount++) % 16] = pr[1];
            pthread_cond_broadcast(&cv);
        }
        break;
    case CPI_WAIT:
        while (p->qcount == 0)
            pthread_cond_wait(&cv, &mu);
        r = p->q[p->qhead];
        p->qhead = (p->qhead + 1) % 16;
        p->qcount--;
        break;
    case CPI_SET_OWNER:
        memcpy(p->owner, name, len);
        r = p->owner_len = len;
        break;
    case CPI_GET_OWNER:
        len = r = p->owner_len;
        memcpy(name, p->owner, len);
        break;
    default:
        r = -1;
    }
    pthread_mutex_unlock(&mu);
    if (cmd == CPI_GET_OWNER) {
        if (len > (*env)->GetArrayLength(env, extra))
            len = r = (*env)->GetArrayLength(env, extra);
        (*env)->SetByteArrayRegion(env, extra, 0, len, (jbyte *) name);
    }
    return r;
}

JNIEXPORT jint JNICALL Java_javax_comm_CommPortIdentifier_wos_1getTaskNameFromPhysicalTaskId(JNIEnv *env,
        jclass c, jint id, jbyteArray out)
{
    return task_name(env, id, out);
}
