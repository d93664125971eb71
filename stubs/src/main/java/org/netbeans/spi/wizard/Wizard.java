/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

/**
 * A wizard made by {@link WizardPanelProvider#createWizard()} or
 * {@link WizardBranchController#createWizard()}: the base steps and, when branching, the
 * controller that picks the steps after them. Each run gets its own settings map.
 */
public final class Wizard {

    final WizardPanelProvider base;
    final WizardBranchController branches;

    Wizard(WizardPanelProvider base, WizardBranchController branches) {
        this.base = base;
        this.branches = branches;
    }

    /**
     * Runs the wizard in a modal dialog (what WizardDisplayer uses).
     *
     * @return the finish result, or null when cancelled
     */
    public Object show() {
        return WizardDialog.show(this);
    }
}
