/*
 * Provides a Swing panel whose Start and Stop buttons run and stop the SOAP HTTP listener, using
 * the port and context path from ServerConfigurationPanel. Start runs the listener on the event
 * thread and locks the port and context fields while it runs. Stop hands the work to a
 * ShutdownSoapListener thread. That thread shows an indeterminate progress bar and calls
 * SubscriptionsTablePanel.prepareShutdown when the check box is selected. It then stops the
 * listener and, unless the application is shutting down, restores the controls through the event
 * queue. Stop becomes enabled only after a start that returned normally.
 */
package be.ac.ua.pats.adss.gui.components;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.ws.listener.http.HttpUtilities;
import be.ac.ua.pats.adss.ws.listener.http.SoapHttpListener;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class SystemControlsPanel extends JPanel {
    
    public SystemControlsPanel() {
        initComponents();
        // The progress bar is created visible, so it is hidden here and shown only while a stop is
        // in progress.
        shutdownProgressBar.setVisible(false);
    }
    
    private void initComponents() {
        startButton = new JButton();
        stopButton = new JButton();
        shutdownProgressBar = new JProgressBar();
        shutdownCheckBox = new JCheckBox();

        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "System Controls", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        startButton.setText("Start");
        startButton.setMnemonic('R');
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        stopButton.setText("Stop");
        // Stop starts disabled because no listener runs until Start succeeds.
        stopButton.setEnabled(false);
        stopButton.setMnemonic('P');
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });

        // Indeterminate because stopping reports no measurable progress; the bar only animates
        // while the stop thread works.
        shutdownProgressBar.setIndeterminate(true);

        // Selected by default, so a stop calls SubscriptionsTablePanel.prepareShutdown unless the
        // user clears the box.
        shutdownCheckBox.setSelected(true);
        shutdownCheckBox.setText("Unsubscribe upon shutdown");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The check box and progress bar share a left column, and the two buttons share a right
        // column 18 pixels further on. A flexible leading container gap pushes both columns to the
        // trailing edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(shutdownProgressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(shutdownCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(stopButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(startButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
                );
                // Start sits on the same baseline as the check box. Stop sits 18 pixels below that
                // row, and the 11-pixel-high progress bar sits 26 pixels below, so the bar appears
                // under the check box beside Stop.
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(startButton)
                        .addComponent(shutdownCheckBox))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addComponent(stopButton))
                        .addGroup(layout.createSequentialGroup()
                        .addGap(26, 26, 26)
                        .addComponent(shutdownProgressBar, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        );
                    }
    
    private void startButtonActionPerformed(ActionEvent evt)
    {
        // Start is disabled before the listener starts so that a second click cannot start it
        // again. It is re-enabled, with the settings fields, only if starting fails.
        startButton.setEnabled(false);
        
        // Disable server configuration panel components
        ServerConfigurationPanel.portTextField.setEditable(false);
        ServerConfigurationPanel.contextPathTextField.setEditable(false);
        
        // Read after the fields become read-only, so the values used stay the ones shown while the
        // listener runs.
        final int port               = ServerConfigurationPanel.getPort();
        final String ctx             = ServerConfigurationPanel.getContextPath();

        try {
            // This runs on the event thread, so the whole UI waits until the listener has started
            // or thrown.
            SoapHttpListener.start(port, ctx);
        } catch (Exception exception) {
            exception.printStackTrace();
            startButton.setEnabled(true);
            ServerConfigurationPanel.portTextField.setEditable(true);
            ServerConfigurationPanel.contextPathTextField.setEditable(true);
            MiniSOAPMonitor.logSystemEvent("Failed to start HTTP server @" + HttpUtilities.getLocalURI(ctx, port).toString() + "! [" + exception.getClass().getName() + ']');
            return;
        }
        
        // Reached only when start returned normally; this is the single place that enables Stop.
        stopButton.setEnabled(true);
    }
    
    private void stopButtonActionPerformed(ActionEvent evt)
    {
        // Stop is disabled at once, on the event thread, so that a second click cannot stop again.
        stopButton.setEnabled(false);
        // With false, the stop thread is not joined, so the event thread is not blocked, and the
        // controls are restored once the listener has stopped.
        stop(false);
    }
    
    /**
     * Programmatic start that can be called from any thread: the click is posted to the event
     * thread and runs the same handler as a user click. If Start is disabled at that moment, the
     * button model ignores the click and no action fires.
     */
    public void start() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                startButton.doClick();        
            }
        });
    }
    
    /**
     * With shutdown true, the caller blocks in join until the listener has stopped, and the
     * controls are left disabled afterwards. With false, the call returns at once. An interrupt
     * during join is only printed, and the method returns without waiting further.
     */
    public void stop(boolean shutdown) {
        try {
            Thread thread  = new ShutdownSoapListener(shutdown);
            thread.start();
            if(shutdown) thread.join();
        } catch(InterruptedException exception) {
            exception.printStackTrace();
        }
    }
    
    private final class ShutdownSoapListener extends Thread {
        /**
         * True when stopping as part of application shutdown, which skips restoring the controls.
         */
        private final boolean shutdown;
        
        public ShutdownSoapListener(boolean shutdown) {
            this.shutdown = shutdown;
        }
        
        @Override
        public void run() {
            // The controls are changed on the event thread, which uses them.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    stopButton.setEnabled(false);
                    shutdownCheckBox.setEnabled(false);
                    shutdownProgressBar.setVisible(true);
                }
            });
            // The check box state is read before SoapHttpListener.stop, so prepareShutdown runs
            // while the listener is still up.
            if(shutdownCheckBox.isSelected()) SubscriptionsTablePanel.prepareShutdown();
            try {
                SoapHttpListener.stop();
            } catch(SoapHttpListener.SoapListenerNotActive exception) {
                MiniSOAPMonitor.logSystemEvent("Failed to stop HTTP server @" + HttpUtilities.getLocalURI(ServerConfigurationPanel.getContextPath(), ServerConfigurationPanel.getPort()).toString() + "! [" + exception.getClass().getName() + ']');
            }
            // On shutdown, the controls stay disabled and the progress bar stays visible.
            if(!shutdown) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        // Re-enable the controls and server configuration panel components
                        shutdownProgressBar.setVisible(false);
                        startButton.setEnabled(true);
                        shutdownCheckBox.setEnabled(true);
                        ServerConfigurationPanel.portTextField.setEditable(true);
                        ServerConfigurationPanel.contextPathTextField.setEditable(true);
                    }
                });
            }
        }
    }
           
    /**
     * Created in initComponents; shutdownCheckBox is also read from the stop thread.
     */
    private JButton stopButton;
    private JButton startButton;
    private JProgressBar shutdownProgressBar;
    private JCheckBox shutdownCheckBox;
}
