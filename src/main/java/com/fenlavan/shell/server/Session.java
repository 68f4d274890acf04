package com.fenlavan.shell.server;

/**
 * The keys of a shell session's environment.
 */
public class Session
{
    /**
     * The environment key of the current directory.
     */
    public static final String CURRENT_DIRECTORY = "current directory";
}
