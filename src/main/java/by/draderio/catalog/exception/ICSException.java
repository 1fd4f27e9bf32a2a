/*
 * A checked exception that holds a message plus a caller-supplied array of stack frames, stored
 * apart from its own trace.
 */
package by.draderio.catalog.exception;

public class ICSException extends Exception {
    private StackTraceElement[] stack;

    public ICSException(final String message, final StackTraceElement[] elements) {
        super(message);
        this.stack = elements;
    }

    public StackTraceElement[] getStack() {
        return stack;
    }
}
