/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * What {@link WizardPanelProvider#finish(Map)} may return to compute the result off the event
 * thread. Its {@link ResultProgressHandle#finished(Object)} closes the wizard with that result.
 */
public abstract class DeferredWizardResult {

    public abstract void start(Map settings, ResultProgressHandle progress);
}
