package com.fenlavan.system;

/**
 * The thread that blocks until a task dies and then tells each
 * ProcessDeathListener in TINIOS.grimReapers. It starts when it is created
 * and stops after the next death once it is no longer a reaper.
 */
class DeathThread extends Thread
{
    volatile boolean reaper = true;

    DeathThread()
    {
        // As a daemon, a thread blocked waiting for a death never keeps the VM running.
        setDaemon(true);
        start();
    }

    void setReaper(boolean reaper)
    {
        this.reaper = reaper;
    }

    public void run()
    {
        while (reaper)
        {
            waitForTaskDeathNative();
            // Checked again after waking, so a thread that is no longer a reaper notifies no
            // listener.
            if (!reaper)
                break;
            for (int i = 0; i < TINIOS.grimReapers.size(); i++)
                ((ProcessDeathListener)TINIOS.grimReapers.elementAt(i)).onDeath();
        }
    }

    /**
     * Blocks until a task dies and returns its id.
     */
    private static native int waitForTaskDeathNative();
}
