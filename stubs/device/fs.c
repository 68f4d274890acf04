/*
 * Stand-in for the board's firmware: the file system natives of
 * com.fenlavan.fs.DSFile, done on the host file system, and the execution of
 * a file as a new task of the task table (device.c), run as a host process.
 *
 * A path comes in the layout of DSFile.buildAbsolutePath: the start and the
 * length of the path as little-endian ints at offsets 0 and 4, the path
 * (without its leading '/') after them. User and other permissions are the
 * host file's owner and other rwx bits; a file's user is its host UID.
 * The host process gets the JVM's own standard streams.
 */
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include "device.h"

#define API_VERSION 0x0100

static int get_le(const jbyte *b, int off)
{
    const unsigned char *u = (const unsigned char *)b + off;
    return u[0] | u[1] << 8 | u[2] << 16 | u[3] << 24;
}

/* The host path of a name buffer into path; 0, or -1 with an exception thrown. */
static int host_path(JNIEnv *env, jbyteArray name, char *path)
{
    jsize n = (*env)->GetArrayLength(env, name);
    jbyte *b = (*env)->GetByteArrayElements(env, name, NULL);
    int start = get_le(b, 0), len = get_le(b, 4), r = 0;
    if (start < 8 || len < 0 || start + len > n || len >= PATH_MAX - 1) {
        throw_new(env, "java/io/IOException", "bad path");
        r = -1;
    } else {
        path[0] = '/';
        memcpy(path + 1, b + start, len);
        path[len + 1] = 0;
    }
    (*env)->ReleaseByteArrayElements(env, name, b, JNI_ABORT);
    return r;
}

static int stat_path(JNIEnv *env, jbyteArray name, struct stat *st)
{
    char p[PATH_MAX];
    if (host_path(env, name, p))
        return -1;
    if (stat(p, st) < 0) {
        throw_new(env, "java/io/FileNotFoundException", p);
        return -1;
    }
    return 0;
}

/* Sets the rwx bits at shift to perm. */
static void set_bits(JNIEnv *env, jbyteArray name, int shift, jint perm)
{
    char p[PATH_MAX];
    struct stat st;
    if (host_path(env, name, p))
        return;
    if (stat(p, &st) < 0 || chmod(p, (st.st_mode & 07777 & ~(7 << shift)) | (perm & 7) << shift) < 0)
        throw_new(env, "java/io/IOException", strerror(errno));
}

JNIEXPORT jint JNICALL Java_com_fenlavan_fs_DSFile_getUserPermissionsNative(JNIEnv *env, jclass c, jbyteArray name)
{
    struct stat st;
    return stat_path(env, name, &st) ? 0 : (st.st_mode >> 6) & 7;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_fs_DSFile_getOtherPermissionsNative(JNIEnv *env, jclass c, jbyteArray name)
{
    struct stat st;
    return stat_path(env, name, &st) ? 0 : st.st_mode & 7;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_fs_DSFile_getUserNative(JNIEnv *env, jclass c, jbyteArray name)
{
    struct stat st;
    return stat_path(env, name, &st) ? 0 : (jint)st.st_uid;
}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_setUserPermissionsNative(JNIEnv *env, jclass c, jbyteArray name, jint perm, jbyte uid)
{
    set_bits(env, name, 6, perm);
}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_setOtherPermissionsNative(JNIEnv *env, jclass c, jbyteArray name, jint perm, jbyte uid)
{
    set_bits(env, name, 0, perm);
}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_setUserNative(JNIEnv *env, jclass c, jbyteArray name, jbyte user, jbyte uid)
{
    char p[PATH_MAX];
    if (!host_path(env, name, p) && chown(p, (unsigned char)user, (gid_t)-1) < 0)
        throw_new(env, "java/io/IOException", strerror(errno));
}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_touchNative(JNIEnv *env, jclass c, jbyteArray name, jbyte uid)
{
    char p[PATH_MAX];
    int fd = -1;
    if (host_path(env, name, p))
        return;
    if (utimensat(AT_FDCWD, p, NULL, 0) < 0
        && (errno != ENOENT || (fd = open(p, O_WRONLY | O_CREAT, 0644)) < 0))
        throw_new(env, "java/io/IOException", strerror(errno));
    if (fd >= 0)
        close(fd);
}

/* The execute bit of the file's owner if uid is the owner, else the other one. */
JNIEXPORT jboolean JNICALL Java_com_fenlavan_fs_DSFile_canExecNative(JNIEnv *env, jclass c, jbyteArray name, jbyte uid)
{
    char p[PATH_MAX];
    struct stat st;
    if (host_path(env, name, p) || stat(p, &st) < 0)
        return JNI_FALSE;
    return (st.st_uid == (unsigned char)uid ? st.st_mode & S_IXUSR : st.st_mode & S_IXOTH) != 0;
}

/* Executing a file. The process lock serializes DSFile.executeFile. */

#define EXEC_TASKCREATEERROR 3
#define EXEC_BADMAGIC 4
#define EXEC_FAIL ((jint)0x80000000)

static volatile int process_lock;

/* What a created task needs until it is woken up. */
static struct exec {
    int id;             /* 0: free */
    char path[PATH_MAX];
    char cwd[PATH_MAX];
    char **argv;
} execs[MAX_TASKS];

static struct exec *exec_get(int id)
{
    for (int i = 0; i < MAX_TASKS; i++)
        if (execs[i].id == id)
            return &execs[i];
    return NULL;
}

static void exec_free(struct exec *e)
{
    for (int i = 0; e->argv && e->argv[i]; i++)
        free(e->argv[i]);
    free(e->argv);
    memset(e, 0, sizeof *e);
}

/* bytes is the file's name buffer when from_fs, else the file's contents
 * (from a mount's driver), which are written to a host file to run. */
JNIEXPORT jint JNICALL Java_com_fenlavan_fs_DSFile_executeFileNative(JNIEnv *env, jclass c, jbyteArray bytes, jbyteArray cwd, jboolean from_fs)
{
    char p[PATH_MAX];
    struct stat st;
    struct task *t;
    struct exec *e;
    if (from_fs) {
        if (host_path(env, bytes, p))
            return 0;
        if (stat(p, &st) < 0 || !S_ISREG(st.st_mode))
            return EXEC_FAIL | EXEC_BADMAGIC;
    } else {
        jsize n = (*env)->GetArrayLength(env, bytes);
        jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
        int fd;
        strcpy(p, "/tmp/dsfile-exec-XXXXXX");
        fd = mkstemp(p);
        if (fd >= 0 && (write(fd, b, n) != n || fchmod(fd, 0700) < 0)) {
            close(fd);
            fd = -1;
        }
        (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
        if (fd < 0)
            return EXEC_FAIL | EXEC_BADMAGIC;
        close(fd);
    }
    if (!(e = exec_get(0)) || !(t = task_new(strrchr(p, '/') + 1, ADMIN_UID)))
        return EXEC_FAIL | EXEC_TASKCREATEERROR;
    e->id = t->id;
    strcpy(e->path, p);
    jsize n = (*env)->GetArrayLength(env, cwd);
    if (n >= PATH_MAX)
        n = PATH_MAX - 1;
    (*env)->GetByteArrayRegion(env, cwd, 0, n, (jbyte *)e->cwd);
    return t->id;
}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_wos_1setJavaProcessArgsNative(JNIEnv *env, jclass c, jint id, jobjectArray args)
{
    struct exec *e = exec_get(id);
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    if (!e)
        return;
    e->argv = calloc(n + 2, sizeof(char *));
    e->argv[0] = strdup(e->path);
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        e->argv[i + 1] = strdup(u);
        (*env)->ReleaseStringUTFChars(env, s, u);
    }
}

/* Starts the task as a host process in its current directory. */
JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_wos_1wakeUpProcessNative(JNIEnv *env, jclass c, jint id)
{
    struct exec *e = exec_get(id);
    struct task *t = task_get(id);
    char *none[2] = { NULL, NULL };
    pid_t pid;
    if (!e || !t)
        return;
    if (!e->argv)
        none[0] = e->path;
    pid = fork();
    if (pid == 0) {
        if (e->cwd[0] && chdir(e->cwd) < 0)
            ;   /* a current directory that is no directory leaves the JVM's */
        execv(e->path, e->argv ? e->argv : none);
        _exit(127);
    }
    if (pid > 0)
        task_start(t, pid);
    else
        throw_new(env, "java/lang/RuntimeException", strerror(errno));
    exec_free(e);
}

JNIEXPORT jboolean JNICALL Java_com_fenlavan_fs_DSFile_wos_1hasProcessStartedNative(JNIEnv *env, jclass c, jint id)
{
    task_lock();
    struct task *t = task_get(id);
    int started = t && t->started;
    task_unlock();
    return started;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_fs_DSFile_wos_1waitForProcessExitNative(JNIEnv *env, jclass c, jint id)
{
    return task_wait_exit(id);
}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_wos_1setTaskOwnerNative(JNIEnv *env, jclass c, jint id, jint owner)
{
    task_set_owner(id, owner);
}

JNIEXPORT jboolean JNICALL Java_com_fenlavan_fs_DSFile_wos_1processLockTestAndSet(JNIEnv *env, jclass c)
{
    return __sync_lock_test_and_set(&process_lock, 1) == 0;
}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_wos_1processLockClear(JNIEnv *env, jclass c)
{
    __sync_lock_release(&process_lock);
}

JNIEXPORT jint JNICALL Java_com_fenlavan_fs_DSFile_wos_1getAPIVersion(JNIEnv *env, jclass c)
{
    return API_VERSION;
}

/* The streams, properties and environment of a Java task, the Process object,
 * the restart of a waiting parent and the marking of a task's executable data
 * belong to the board's VM: a host process has its own, and the caller waits
 * with wos_waitForProcessExitNative. */
JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_wos_1setJavaProcessStateNative(JNIEnv *env, jclass c, jint id, jobjectArray state) {}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_wos_1setProcessObjectNative(JNIEnv *env, jclass c, jint id, jobject p) {}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_wos_1setProcessRestartParentNative(JNIEnv *env, jclass c, jint id, jboolean waking) {}

JNIEXPORT void JNICALL Java_com_fenlavan_fs_DSFile_markByteArrayNative(JNIEnv *env, jclass c, jint id, jbyteArray classes) {}
