package java.lang;

/**
 * A group of threads.
 */
public class ThreadGroup
{
    /**
     * Creates the process' top group.  Only the runtime makes it (see System).
     */
    ThreadGroup()
    {
    }
}
