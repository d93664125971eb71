/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

/**
 * Given to a deferred computation, which runs off the event thread. It must call
 * {@link #finished} or {@link #failed} before its start method returns.
 */
public interface ResultProgressHandle {

    /** Shows the text while the computation runs. */
    void setBusy(String text);

    /** The computation succeeded: the wizard moves on (or closes, returning the result). */
    void finished(Object result);

    /** The computation failed: the wizard shows the message; canGoBack lets the user go back. */
    void failed(String message, boolean canGoBack);
}
