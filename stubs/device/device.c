/*
 * Stand-in for the board's firmware: the agent entry point and the task
 * table that TINIOS, DeathThread and DSFile use. Tasks after the JVM's own
 * are host processes; a thread reaps them and wakes those waiting on a death.
 */
#include <pthread.h>
#include <signal.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>
#include "device.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static struct task tasks[MAX_TASKS];
static int next_id = JVM_TASK_ID;
static long deaths;          /* count of tasks ended */
static int last_dead;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    struct task *t = task_new("java", ADMIN_UID);
    t->started = 1;
    t->pid = getpid();
    return 0;
}

void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

void task_lock(void) { pthread_mutex_lock(&lock); }
void task_unlock(void) { pthread_mutex_unlock(&lock); }

struct task *task_new(const char *name, int owner)
{
    struct task *t = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_TASKS; i++)
        if (tasks[i].id == 0 || tasks[i].exited) {
            t = &tasks[i];
            memset(t, 0, sizeof *t);
            t->id = next_id++;
            t->owner = owner;
            strncpy(t->name, name, sizeof t->name - 1);
            break;
        }
    pthread_mutex_unlock(&lock);
    return t;
}

struct task *task_get(int id)
{
    for (int i = 0; i < MAX_TASKS; i++)
        if (id != 0 && tasks[i].id == id)
            return &tasks[i];
    return NULL;
}

int task_ids(int *ids, int max)
{
    int n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_TASKS && n < max; i++)
        if (tasks[i].id != 0 && !tasks[i].exited)
            ids[n++] = tasks[i].id;
    pthread_mutex_unlock(&lock);
    return n;
}

static void end_task(struct task *t, int status)
{
    t->exited = 1;
    t->status = status;
    last_dead = t->id;
    deaths++;
    pthread_cond_broadcast(&changed);
}

static void *reaper(void *arg)
{
    struct task *t = arg;
    int st, status;
    while (waitpid(t->pid, &st, 0) < 0)
        ;
    status = WIFEXITED(st) ? WEXITSTATUS(st) : 128 + WTERMSIG(st);
    pthread_mutex_lock(&lock);
    end_task(t, status);
    pthread_mutex_unlock(&lock);
    return NULL;
}

void task_start(struct task *t, pid_t pid)
{
    pthread_t th;
    pthread_mutex_lock(&lock);
    t->pid = pid;
    t->started = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    pthread_create(&th, NULL, reaper, t);
    pthread_detach(th);
}

int task_kill(int id)
{
    int r = -1;
    pthread_mutex_lock(&lock);
    struct task *t = task_get(id);
    if (t && !t->exited && t->id != JVM_TASK_ID) {
        if (t->pid)
            kill(t->pid, SIGKILL);
        else
            end_task(t, 128 + SIGKILL);
        r = 0;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

int task_wait_exit(int id)
{
    int status = -1;
    pthread_mutex_lock(&lock);
    struct task *t = task_get(id);
    while (t && !t->exited)
        pthread_cond_wait(&changed, &lock);
    if (t)
        status = t->status;
    pthread_mutex_unlock(&lock);
    return status;
}

void task_set_owner(int id, int owner)
{
    pthread_mutex_lock(&lock);
    struct task *t = task_get(id);
    if (t)
        t->owner = owner & 0xFF;       /* a UID is one byte */
    pthread_mutex_unlock(&lock);
}

int task_name(JNIEnv *env, int id, jbyteArray out)
{
    char name[sizeof tasks[0].name];
    int len = -1;
    pthread_mutex_lock(&lock);
    struct task *t = task_get(id);
    if (t) {
        len = strlen(t->name);
        memcpy(name, t->name, len);
    }
    pthread_mutex_unlock(&lock);
    if (len > (*env)->GetArrayLength(env, out))
        len = (*env)->GetArrayLength(env, out);
    if (len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)name);
    return len;
}

int task_wait_death(void)
{
    pthread_mutex_lock(&lock);
    long seen = deaths;
    while (deaths == seen)
        pthread_cond_wait(&changed, &lock);
    int id = last_dead;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_system_DeathThread_waitForTaskDeathNative(JNIEnv *env, jclass c)
{
    return task_wait_death();
}
