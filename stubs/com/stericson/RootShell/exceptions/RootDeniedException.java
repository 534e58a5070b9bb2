/*
 * Stand-in for RootShell's exception (RootTools library, not served): thrown when root is denied.
 */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
