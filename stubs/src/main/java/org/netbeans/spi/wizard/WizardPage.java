/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A wizard step's panel. It reads and writes the run's shared settings, reports a problem that
 * blocks Next and Finish, and may veto or defer moving away.
 */
public class WizardPage extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The settings of the run whose createPanel is building pages on this thread. */
    static final ThreadLocal<Map<Object, Object>> CONSTRUCTING = new ThreadLocal<Map<Object, Object>>();

    final String description;
    private Map<Object, Object> data;
    private WizardDialog owner;
    volatile String problem;

    public WizardPage(String description) {
        this.description = description;
        Map<Object, Object> settings = CONSTRUCTING.get();
        // Outside createPanel the data waits here until the page joins a run.
        data = settings != null ? settings : new HashMap<Object, Object>();
    }

    /** Joins a run: data put so far moves into the run's settings. */
    void attach(WizardDialog dialog, Map<Object, Object> settings) {
        if (data != settings) {
            settings.putAll(data);
            data = settings;
        }
        owner = dialog;
    }

    protected void putWizardData(Object key, Object value) {
        data.put(key, value);
        changed();
    }

    protected Object getWizardData(Object key) {
        return data.get(key);
    }

    /** Validates the page again and shows the answer as its problem. */
    protected void userInputReceived(Component source, Object event) {
        setProblem(validateContents(source, event));
    }

    /** A non-null problem is shown under the page and disables Next and Finish. */
    protected void setProblem(String problem) {
        this.problem = problem;
        changed();
    }

    /** @return null when the page is complete, else the problem to show */
    protected String validateContents(Component source, Object event) {
        return null;
    }

    public WizardPanelNavResult allowNext(String step, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    public WizardPanelNavResult allowBack(String step, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    public WizardPanelNavResult allowFinish(String step, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    private void changed() {
        if (owner != null) {
            owner.pageChanged(this);
        }
    }
}
