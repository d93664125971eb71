/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * A wizard whose steps after the base ones depend on the data collected so far.
 */
public abstract class WizardBranchController {

    private final WizardPanelProvider base;

    protected WizardBranchController(WizardPanelProvider base) {
        if (base == null) {
            throw new IllegalArgumentException("No base steps");
        }
        this.base = base;
    }

    /**
     * Picks the steps that follow the base ones; asked with the base's last step id whenever the
     * data may have changed while the user is on a base step. Null means no further steps yet.
     */
    protected abstract WizardPanelProvider getPanelProviderForStep(String step, Map collectedData);

    public final Wizard createWizard() {
        return new Wizard(base, this);
    }
}
