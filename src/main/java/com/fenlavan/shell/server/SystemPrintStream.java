package com.fenlavan.shell.server;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The output stream of a process. It passes its data on to its root
 * stream, which can be changed.
 */
public class SystemPrintStream extends PrintStream
{
    /**
     * The file this stream is redirected to, or null, and whether it is
     * appended to.
     */
    public String fileOutName;
    public boolean append;

    /**
     * Set when the stream's output is shielded from other processes.
     */
    public boolean shieldsUp;

    public SystemPrintStream(OutputStream root)
    { super(root); }

    /**
     * out is the stream PrintStream writes through.
     */
    public OutputStream getRootOutputStream()
    { return out; }

    /**
     * Later writes go to the new stream. The old one is neither flushed nor closed.
     */
    public void setRootStream(OutputStream root)
    { out = root; }
}
