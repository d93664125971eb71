/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

/**
 * Thrown by {@link WizardPanelProvider#finish(java.util.Map)} when the wizard cannot finish; the
 * dialog shows the message and lets the user go back.
 */
public class WizardException extends Exception {

    private static final long serialVersionUID = 1L;

    public WizardException(String message) {
        super(message);
    }
}
