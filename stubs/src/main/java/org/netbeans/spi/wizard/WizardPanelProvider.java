/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

import java.util.Arrays;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A fixed sequence of steps, each with an id and a description, whose panels it creates on
 * demand. A panel is created once per wizard run and shown again when the user comes back to it.
 */
public abstract class WizardPanelProvider {

    final String title;
    final String[] ids;
    final String[] descriptions;

    protected WizardPanelProvider(String title, String id, String description) {
        this(title, new String[] {id}, new String[] {description});
    }

    protected WizardPanelProvider(String title, String[] ids, String[] descriptions) {
        if (ids.length == 0 || ids.length != descriptions.length) {
            throw new IllegalArgumentException("One description is needed for each step id");
        }
        this.title = title;
        this.ids = ids.clone();
        this.descriptions = descriptions.clone();
    }

    /**
     * Creates the panel of a step. Settings is the run's shared map; a WizardPage made here
     * writes into it from its constructor on.
     */
    protected abstract JComponent createPanel(WizardController controller, String id, Map settings);

    /** The position of the step among this provider's ids, or -1. */
    protected final int indexOfStep(String id) {
        return Arrays.asList(ids).indexOf(id);
    }

    /**
     * Called by Finish on this provider's last step. The result, or what a returned
     * DeferredWizardResult reports, is what the wizard returns.
     */
    protected Object finish(Map settings) throws WizardException {
        return settings;
    }

    public final Wizard createWizard() {
        return new Wizard(this, null);
    }
}
