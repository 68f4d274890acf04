package com.fenlavan.shell.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * The input stream of a process. It reads from its root stream, which can be
 * changed, and echoes what it reads to its echo stream, if any, unless it
 * is in raw mode.
 */
public class SystemInputStream extends InputStream
{
    /**
     * The file this stream is redirected from, or null.
     */
    public String fileInName;

    private InputStream root;
    private PrintStream echo;
    private boolean rawMode;

    public SystemInputStream(InputStream root, PrintStream echo)
    {
        this.root = root;
        this.echo = echo;
    }

    public InputStream getRootStream()
    { return root; }

    public void setRootStream(InputStream root)
    { this.root = root; }

    public void setEchoStream(PrintStream echo)
    { this.echo = echo; }

    public void setRawMode(boolean raw)
    { rawMode = raw; }

    public int read() throws IOException
    {
        // A negative value is end of stream and is never echoed.
        int c = root.read();
        if (c >= 0 && echo != null && !rawMode)
        {
            echo.write(c);
            // Flushed after each char, so the echo appears as it is typed.
            echo.flush();
        }
        return c;
    }

    public int available() throws IOException
    { return root.available(); }

    /**
     * Only the root stream is closed. The echo stream stays open.
     */
    public void close() throws IOException
    { root.close(); }
}
