/*
 * Stand-in for RootShell's command (RootTools library, not served): the command lines and an id,
 * with commandOutput called once per line of output.
 */
package com.stericson.RootShell.execution;

public class Command {

    protected final int id;
    protected final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }
}
