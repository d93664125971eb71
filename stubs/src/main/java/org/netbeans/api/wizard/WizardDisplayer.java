/*
 * Stand-in for the outside wizard library (org.netbeans.api.wizard), written for this project
 * from its callers.
 */
package org.netbeans.api.wizard;

import org.netbeans.spi.wizard.Wizard;

/**
 * Shows a wizard to the user.
 */
public final class WizardDisplayer {

    private WizardDisplayer() {
    }

    /**
     * Shows the wizard in a modal dialog and waits until it closes.
     *
     * @return the result of finishing the wizard, or null when it was cancelled
     */
    public static Object showWizard(Wizard wizard) {
        return wizard.show();
    }
}
