/*
 * Stand-in for RootShell's shell (RootTools library, not served). On a device without root no
 * shell is ever handed out (RootTools.getShell throws), so add() is never reached there.
 */
package com.stericson.RootShell.execution;

public class Shell {

    public enum ShellContext {
        NORMAL, SYSTEM_APP
    }

    public static ShellContext defaultContext = ShellContext.NORMAL;

    /**
     * Returns the command unrun; RootShell queues it on the shell.
     */
    public Command add(Command command) {
        return command;
    }
}
