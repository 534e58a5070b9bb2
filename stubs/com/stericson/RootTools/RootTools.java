/*
 * Stand-in for the RootTools library, which no package registry serves. It stands for a device
 * without root: nothing is available, and asking for a root shell is denied.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {

    public static boolean isRootAvailable() {
        return false;
    }

    public static boolean isAccessGiven() {
        return false;
    }

    public static boolean isBusyboxAvailable() {
        return false;
    }

    /**
     * Always throws here; RootTools hands out a shell when root is granted.
     */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        throw new RootDeniedException("Root access is not available on this device");
    }
}
