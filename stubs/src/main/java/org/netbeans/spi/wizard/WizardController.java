/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

/**
 * The handle a wizard run passes to {@link WizardPanelProvider#createPanel}. The project's panels
 * are WizardPages, which report their state themselves, so it offers nothing more.
 */
public final class WizardController {

    WizardController() {
    }
}
