package org.netbeans.spi.wizard;

import be.ac.ua.pats.adss.MonitorFixture;

import java.util.*;
import java.util.function.Supplier;

/** Builds wizard pages on the event thread into a run's settings map, as the wizard dialog's createPanel does. */
public final class PageHost {

    private PageHost() {
    }

    public static <T extends WizardPage> T build(Map<Object, Object> settings, Supplier<T> page) {
        return MonitorFixture.onEdt(() -> {
            WizardPage.CONSTRUCTING.set(settings);
            try {
                return page.get();
            } finally {
                WizardPage.CONSTRUCTING.remove();
            }
        });
    }
}
