/*
 * Stand-in for the board's firmware: what the parts of the C JNI library
 * (the C files of stubs/device) share. It is not the board; it keeps the board's state
 * in memory and does the work on the host.
 */
#ifndef DEVICE_H
#define DEVICE_H

#include <jni.h>
#include <sys/types.h>

#define MAX_TASKS 16
#define ADMIN_UID 0x80

/* Task model: this JVM is task JVM_TASK_ID, owned by the admin; later
 * tasks are host processes. */
#define JVM_TASK_ID 1

struct task {
    int id;             /* 0: free slot */
    int owner;
    int priority;
    char name[64];
    pid_t pid;          /* host process, or 0 */
    int started;
    int exited;
    int status;         /* exit status once exited */
};

struct task *task_new(const char *name, int owner);  /* NULL when full */
struct task *task_get(int id);                        /* NULL if none */
int task_ids(int *ids, int max);
void task_start(struct task *t, pid_t pid);           /* host process runs */
int task_kill(int id);                                /* 0 on success */
int task_wait_exit(int id);                           /* blocks, exit status */
int task_wait_death(void);                            /* blocks until a task ends, its id */
void task_set_owner(int id, int owner);
int task_name(JNIEnv *env, int id, jbyteArray out);  /* copies the name: its length, -1 if no task */
void task_lock(void);
void task_unlock(void);

/* JNI helpers */
void throw_new(JNIEnv *env, const char *cls, const char *msg);

#endif
