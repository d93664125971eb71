/*
 * Stand-in for the outside wizard library (org.netbeans.spi.wizard), written for this project
 * from its callers.
 */
package org.netbeans.spi.wizard;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * One run of a wizard in a modal dialog: the steps on the left, the current step's description,
 * its panel, the problem line and Back / Next / Finish / Cancel. Deferred computations run on a
 * background thread while the panel is replaced by their busy text.
 */
final class WizardDialog {

    private final Wizard wizard;
    private final Map<Object, Object> settings = Collections.synchronizedMap(new HashMap<Object, Object>());
    private final WizardController controller = new WizardController();
    private final Map<WizardPanelProvider, Map<String, JComponent>> panels = new HashMap<>();
    private final List<WizardPanelProvider> owners = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private WizardPanelProvider branch;
    private int index;
    private JComponent page;
    private Handle running;
    private boolean failedView;
    private boolean canGoBack;
    private Object result;

    private final JDialog dialog;
    private final JLabel steps = new JLabel();
    private final JLabel title = new JLabel();
    private final JLabel problem = new JLabel(" ");
    private final JLabel busyText = new JLabel();
    private final JPanel busy = new JPanel(new GridBagLayout());
    private final JPanel body = new JPanel(new BorderLayout());
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton finish = new JButton("Finish");
    private final JButton cancel = new JButton("Cancel");

    /** Typing or clicking in the current page validates it again. */
    private final AWTEventListener input = event -> {
        boolean typed = event.getID() == KeyEvent.KEY_RELEASED && ((KeyEvent) event).getKeyCode() != KeyEvent.VK_ENTER;
        if ((typed || event.getID() == MouseEvent.MOUSE_RELEASED) && page instanceof WizardPage
                && running == null && !failedView && event.getSource() instanceof Component
                && SwingUtilities.isDescendingFrom((Component) event.getSource(), page)) {
            final WizardPage current = (WizardPage) page;
            SwingUtilities.invokeLater(() -> {
                if (current == page && running == null && !failedView) {
                    current.userInputReceived((Component) event.getSource(), event);
                }
            });
        }
    };

    static Object show(Wizard wizard) {
        if (!SwingUtilities.isEventDispatchThread()) {
            Object[] answer = new Object[1];
            try {
                SwingUtilities.invokeAndWait(() -> answer[0] = show(wizard));
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            return answer[0];
        }
        WizardDialog run = new WizardDialog(wizard);
        Toolkit.getDefaultToolkit().addAWTEventListener(run.input, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        try {
            run.go(0);
            run.dialog.pack();
            run.dialog.setLocationRelativeTo(run.dialog.getOwner());
            run.dialog.setVisible(true);
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(run.input);
            run.dialog.dispose();
        }
        return run.result;
    }

    private WizardDialog(Wizard wizard) {
        this.wizard = wizard;
        dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                close(null);
            }
        });

        steps.setVerticalAlignment(SwingConstants.TOP);
        JPanel left = new JPanel(new BorderLayout());
        left.setBackground(UIManager.getColor("List.background"));
        left.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY),
                BorderFactory.createEmptyBorder(12, 12, 12, 16)));
        left.add(steps, BorderLayout.NORTH);

        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 3));
        title.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        problem.setForeground(new Color(176, 0, 0));
        problem.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.insets = new Insets(6, 6, 6, 6);
        busy.add(busyText, constraints);
        busy.add(bar, constraints);
        JPanel centre = new JPanel(new BorderLayout());
        centre.add(title, BorderLayout.NORTH);
        centre.add(body, BorderLayout.CENTER);
        centre.add(problem, BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        for (JButton button : new JButton[] {back, next, finish, cancel}) {
            buttons.add(button);
        }
        back.addActionListener(event -> back());
        next.addActionListener(event -> next());
        finish.addActionListener(event -> finish());
        cancel.addActionListener(event -> close(null));

        dialog.add(left, BorderLayout.WEST);
        dialog.add(centre, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
    }

    /** The steps are the base ones, then those of the branch the data picks. */
    private void computeSteps() {
        WizardPanelProvider base = wizard.base;
        if (wizard.branches != null && index < base.ids.length) {
            branch = wizard.branches.getPanelProviderForStep(base.ids[base.ids.length - 1], settings);
        }
        owners.clear();
        positions.clear();
        for (WizardPanelProvider provider : branch == null ? new WizardPanelProvider[] {base} : new WizardPanelProvider[] {base, branch}) {
            for (int n = 0; n < provider.ids.length; n++) {
                owners.add(provider);
                positions.add(n);
            }
        }
    }

    private String id(int step) {
        return owners.get(step).ids[positions.get(step)];
    }

    /** The step's panel, created on first use and kept for the rest of the run. */
    private JComponent panel(int step) {
        WizardPanelProvider provider = owners.get(step);
        Map<String, JComponent> created = panels.computeIfAbsent(provider, key -> new HashMap<String, JComponent>());
        JComponent panel = created.get(id(step));
        if (panel == null) {
            Map<Object, Object> outer = WizardPage.CONSTRUCTING.get();
            WizardPage.CONSTRUCTING.set(settings);
            try {
                panel = provider.createPanel(controller, id(step), settings);
            } finally {
                WizardPage.CONSTRUCTING.set(outer);
            }
            if (panel instanceof WizardPage) {
                ((WizardPage) panel).attach(this, settings);
            }
            created.put(id(step), panel);
        }
        return panel;
    }

    /** Shows the given step, asking the branch first while the user is on a base step. */
    private void go(int step) {
        failedView = false;
        computeSteps();
        if (step >= 0 && step < owners.size()) {
            try {
                page = panel(step);
            } catch (RuntimeException exception) {
                exception.printStackTrace();
                fail("The step could not be shown: " + exception, true);
                return;
            }
            index = step;
            if (page instanceof WizardPage) {
                ((WizardPage) page).problem = ((WizardPage) page).validateContents(null, null);
            }
        }
        setBody(page);
    }

    private void next() {
        navigate(page instanceof WizardPage ? ((WizardPage) page).allowNext(id(index), settings, wizard) : null,
                () -> go(index + 1));
    }

    private void back() {
        if (failedView) {
            go(index);
        } else {
            navigate(page instanceof WizardPage ? ((WizardPage) page).allowBack(id(index), settings, wizard) : null,
                    () -> go(index - 1));
        }
    }

    private void finish() {
        navigate(page instanceof WizardPage ? ((WizardPage) page).allowFinish(id(index), settings, wizard) : null, () -> {
            try {
                Object answer = owners.get(index).finish(settings);
                if (answer instanceof DeferredWizardResult) {
                    run(((DeferredWizardResult) answer)::start, this::close);
                } else {
                    close(answer);
                }
            } catch (WizardException exception) {
                fail(exception.getMessage(), true);
            }
        });
    }

    private void navigate(WizardPanelNavResult answer, Runnable move) {
        if (answer != null && answer.isDeferredComputation()) {
            run(answer::start, done -> move.run());
        } else if (answer != WizardPanelNavResult.REMAIN_ON_PAGE) {
            move.run();
        } else {
            update();
        }
    }

    /** Starts a deferred computation on its own thread, showing its busy text meanwhile. */
    private void run(BiConsumer<Map<Object, Object>, ResultProgressHandle> task, Consumer<Object> done) {
        Handle handle = new Handle(done);
        running = handle;
        busyText.setText("Please wait...");
        setBody(busy);
        Thread thread = new Thread(() -> {
            try {
                task.accept(settings, handle);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                handle.failed("The operation failed: " + throwable, true);
            }
            // Ignored when the computation has already reported.
            handle.failed("The operation ended without a result.", true);
        }, "Wizard background task");
        thread.setDaemon(true);
        thread.start();
    }

    /** Shows a failure in place of the panel; Back, when allowed, returns to the panel. */
    private void fail(String message, boolean goBack) {
        failedView = true;
        canGoBack = goBack;
        String html = message == null ? "" : message;
        if (!html.regionMatches(true, 0, "<html>", 0, 6)) {
            html = "<html>" + escape(html) + "</html>";
        }
        JEditorPane text = new JEditorPane("text/html", html);
        text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        text.setFont(UIManager.getFont("Label.font"));
        text.setEditable(false);
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(460, 240));
        setBody(scroll);
    }

    /**
     * Cancelling or closing while a deferred computation runs only stops its later reports from
     * counting, and its thread keeps running. The library's DeferredWizardResult can be built as
     * abortable and is then aborted on cancel, but this stub gives the computation no such call.
     */
    private void close(Object answer) {
        running = null;
        result = answer;
        dialog.setVisible(false);
    }

    /** A page's data or problem changed (maybe off the event thread). */
    void pageChanged(WizardPage changed) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> pageChanged(changed));
        } else if (changed == page) {
            update();
        }
    }

    private void setBody(JComponent component) {
        body.removeAll();
        body.add(component);
        body.revalidate();
        body.repaint();
        update();
        if (dialog.isShowing()) {
            Dimension wanted = dialog.getPreferredSize();
            Dimension size = dialog.getSize();
            if (wanted.width > size.width || wanted.height > size.height) {
                dialog.setSize(Math.max(wanted.width, size.width), Math.max(wanted.height, size.height));
            }
        }
    }

    private void update() {
        computeSteps();
        StringBuilder list = new StringBuilder("<html><b>Steps</b><br><br>");
        for (int step = 0; step < owners.size(); step++) {
            String text = (step + 1) + ". " + escape(owners.get(step).descriptions[positions.get(step)]);
            list.append(step == index ? "<b>" + text + "</b>" : text).append("<br>");
        }
        steps.setText(list.append(branch == null && wizard.branches != null ? "..." : "").append("</html>").toString());
        String heading = owners.get(index).descriptions[positions.get(index)];
        title.setText(page instanceof WizardPage && ((WizardPage) page).description != null
                ? ((WizardPage) page).description : heading);
        dialog.setTitle(owners.get(index).title);

        String trouble = page instanceof WizardPage ? ((WizardPage) page).problem : null;
        boolean idle = running == null && !failedView;
        boolean last = index == owners.size() - 1;
        problem.setText(idle && trouble != null ? trouble : " ");
        back.setEnabled(failedView ? canGoBack : idle && index > 0);
        next.setEnabled(idle && trouble == null && !last);
        finish.setEnabled(idle && trouble == null && last);
        dialog.getRootPane().setDefaultButton(next.isEnabled() ? next : finish.isEnabled() ? finish : null);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reports of one deferred computation; only the first finished/failed counts. */
    private final class Handle implements ResultProgressHandle {

        private final AtomicBoolean reported = new AtomicBoolean();
        private final Consumer<Object> done;

        Handle(Consumer<Object> done) {
            this.done = done;
        }

        @Override
        public void setBusy(String text) {
            SwingUtilities.invokeLater(() -> {
                if (running == this) {
                    busyText.setText(text);
                }
            });
        }

        @Override
        public void finished(Object answer) {
            if (reported.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(() -> {
                    if (running == this) {
                        running = null;
                        setBody(page);
                        done.accept(answer);
                    }
                });
            }
        }

        @Override
        public void failed(String message, boolean goBack) {
            if (reported.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(() -> {
                    if (running == this) {
                        running = null;
                        fail(message, goBack);
                    }
                });
            }
        }
    }
}
