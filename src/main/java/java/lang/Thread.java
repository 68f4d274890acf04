package java.lang;

/**
 * A thread of execution.  The VM schedules threads: starting, sleeping,
 * yielding, resuming and interrupting them are its calls.  Once started, the
 * VM runs <code>run()</code> in the new thread.
 */
public class Thread implements Runnable
{
    private boolean daemon;
    /**
     * Stays null for the no-argument constructor; only Thread(ThreadGroup) sets it.
     */
    private ThreadGroup group;

    public Thread()
    {
    }

    public Thread(ThreadGroup group)
    {
        this.group = group;
    }

    public static native Thread currentThread();

    public static native void yield();

    public static native void sleep(long millis) throws InterruptedException;

    /**
     * Makes the VM start this thread, which then calls <code>run()</code>.
     */
    public synchronized native void start();

    /**
     * Does nothing here; a subclass overrides it to give the started thread its work.
     */
    public void run()
    {
    }

    public native void interrupt();

    public final native void resume();

    /**
     * Marks the thread a daemon thread, which does not keep the process alive.
     */
    public final void setDaemon(boolean on)
    {
        daemon = on;
    }
}
