package java.lang;

/**
 * A thread of execution.  The VM schedules threads: starting, sleeping,
 * yielding, suspending, resuming and interrupting them are its calls.  Once
 * started, the VM runs <code>run()</code> in the new thread.
 */
public class Thread implements Runnable
{
    public final static int MIN_PRIORITY = 1;
    public final static int NORM_PRIORITY = 5;
    public final static int MAX_PRIORITY = 10;

    private String name;
    private int priority = NORM_PRIORITY;
    private boolean daemon;
    private Runnable target;
    private ThreadGroup group;

    /** Numbers the threads made without a name */
    private static int threadInitNumber;

    public Thread()
    {
        init(null, null, null);
    }

    public Thread(Runnable target)
    {
        init(null, target, null);
    }

    public Thread(ThreadGroup group)
    {
        init(group, null, null);
    }

    public Thread(ThreadGroup group, Runnable target)
    {
        init(group, target, null);
    }

    public Thread(String name)
    {
        init(null, null, name);
    }

    public Thread(ThreadGroup group, String name)
    {
        init(group, null, name);
    }

    public Thread(Runnable target, String name)
    {
        init(null, target, name);
    }

    public Thread(ThreadGroup group, Runnable target, String name)
    {
        init(group, target, name);
    }

    private void init(ThreadGroup g, Runnable target, String name)
    {
        // The process' first thread is made (by System) before the VM knows any
        // thread, so there may be no current thread to inherit from.
        Thread parent = currentThread();
        if (parent != null)
        {
            if (g == null)
                g = parent.group;
            daemon = parent.daemon;
            priority = parent.priority;
        }
        if (g != null && priority > g.getMaxPriority())
            priority = g.getMaxPriority();
        if (name == null)
        {
            synchronized (Thread.class)
            {
                name = "Thread-" + threadInitNumber++;
            }
        }
        this.group = g;
        this.target = target;
        this.name = name;
    }

    public static native Thread currentThread();

    public static native void yield();

    public static native void sleep(long millis) throws InterruptedException;

    public static void sleep(long millis, int nanos) throws InterruptedException
    {
        if (nanos < 0 || nanos > 999999)
            throw new IllegalArgumentException();
        if (nanos >= 500000)
            millis++;
        sleep(millis);
    }

    /**
     * Makes the VM start this thread, which then calls <code>run()</code>.
     * @exception IllegalThreadStateException if the thread is already started.
     */
    public synchronized native void start();

    public void run()
    {
        if (target != null)
            target.run();
    }

    public final native boolean isAlive();

    public void interrupt()
    {
        interrupt0();
    }

    public static boolean interrupted()
    {
        return currentThread().isInterrupted(true);
    }

    public boolean isInterrupted()
    {
        return isInterrupted(false);
    }

    public final void suspend()
    {
        suspend0();
    }

    public final void resume()
    {
        resume0();
    }

    public final void setPriority(int newPriority)
    {
        if (newPriority < MIN_PRIORITY || newPriority > MAX_PRIORITY)
            throw new IllegalArgumentException();
        if (group != null && newPriority > group.getMaxPriority())
            newPriority = group.getMaxPriority();
        priority = newPriority;
        setPriority0(newPriority);
    }

    public final int getPriority()
    {
        return priority;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final ThreadGroup getThreadGroup()
    {
        return group;
    }

    /**
     * Marks the thread a daemon thread, which does not keep the process alive.
     * @exception IllegalThreadStateException if the thread is already started.
     */
    public final void setDaemon(boolean on)
    {
        if (isAlive())
            throw new IllegalThreadStateException();
        daemon = on;
    }

    public final boolean isDaemon()
    {
        return daemon;
    }

    /**
     * Waits at most <code>millis</code> milliseconds (0: for ever) for this
     * thread to end.  The VM wakes the waiters when a thread ends.
     */
    public final synchronized void join(long millis) throws InterruptedException
    {
        if (millis < 0)
            throw new IllegalArgumentException("timeout value is negative");
        long end = System.currentTimeMillis() + millis;
        while (isAlive())
        {
            if (millis == 0)
                wait(0);
            else
            {
                long delay = end - System.currentTimeMillis();
                if (delay <= 0)
                    break;
                wait(delay);
            }
        }
    }

    public final void join() throws InterruptedException
    {
        join(0);
    }

    public String toString()
    {
        return "Thread[" + name + "," + priority + "," + (group != null ? group.getName() : "") + "]";
    }

    private native boolean isInterrupted(boolean clear);
    private native void interrupt0();
    private native void suspend0();
    private native void resume0();
    private native void setPriority0(int newPriority);
}
