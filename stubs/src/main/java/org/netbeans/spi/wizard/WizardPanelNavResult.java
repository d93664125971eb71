/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * The answer of a page to Next, Back or Finish. A subclass whose
 * {@link #isDeferredComputation()} is true is started off the event thread; the move happens
 * when it reports {@link ResultProgressHandle#finished(Object)}.
 */
public class WizardPanelNavResult {

    public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult();
    public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult();

    protected WizardPanelNavResult() {
    }

    public boolean isDeferredComputation() {
        return false;
    }

    public void start(Map settings, ResultProgressHandle progress) {
        progress.finished(null);
    }
}
