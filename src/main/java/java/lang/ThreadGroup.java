package java.lang;

/**
 * A group of threads.  Each thread belongs to a group, which caps the
 * priority of its threads.
 */
public class ThreadGroup
{
    private String name;
    private ThreadGroup parent;
    private int maxPriority = Thread.MAX_PRIORITY;
    private boolean daemon;

    /**
     * Creates the process' top group, with no parent.  Only the runtime
     * makes it (see System).
     */
    ThreadGroup()
    {
        name = "system";
    }

    public ThreadGroup(String name)
    {
        this(Thread.currentThread().getThreadGroup(), name);
    }

    public ThreadGroup(ThreadGroup parent, String name)
    {
        if (parent == null)
            throw new NullPointerException();
        this.name = name;
        this.parent = parent;
        maxPriority = parent.maxPriority;
        daemon = parent.daemon;
    }

    public final String getName()
    {
        return name;
    }

    public final ThreadGroup getParent()
    {
        return parent;
    }

    public final int getMaxPriority()
    {
        return maxPriority;
    }

    /**
     * Lowers (or raises, up to the parent's) the highest priority a thread of
     * this group may have.  Threads already running keep their priority.
     */
    public final synchronized void setMaxPriority(int pri)
    {
        if (pri < Thread.MIN_PRIORITY)
            pri = Thread.MIN_PRIORITY;
        if (parent != null && pri > parent.maxPriority)
            pri = parent.maxPriority;
        maxPriority = Math.min(pri, Thread.MAX_PRIORITY);
    }

    public final boolean isDaemon()
    {
        return daemon;
    }

    public final void setDaemon(boolean daemon)
    {
        this.daemon = daemon;
    }

    public boolean parentOf(ThreadGroup g)
    {
        for (; g != null; g = g.parent)
            if (g == this)
                return true;
        return false;
    }

    /**
     * Called by the VM when a thread of this group ends with an uncaught
     * exception.
     */
    public void uncaughtException(Thread t, Throwable e)
    {
        if (parent != null)
            parent.uncaughtException(t, e);
        else if (!(e instanceof ThreadDeath))
            e.printStackTrace();
    }

    public String toString()
    {
        return getClass().getName() + "[name=" + name + ",maxpri=" + maxPriority + "]";
    }
}
