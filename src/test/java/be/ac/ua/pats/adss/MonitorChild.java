package be.ac.ua.pats.adss;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.ColourConfigurationTablePanel;
import be.ac.ua.pats.adss.gui.components.ServerConfigurationPanel;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * Main of a child JVM: starts the monitor, prints its port, context path and the colour of
 * args[0], applies the optional port, context path and colour (args[2..4]), ticks the save box when
 * args[1] is "save", and closes the window.
 */
public final class MonitorChild {

    public static void main(String[] args) {
        MiniSOAPMonitor.main(new String[0]);
        MonitorFixture.waitFor("the monitor window", 30_000, () -> MonitorFixture.onEdt(() -> window() != null && window().isShowing()));
        MonitorFixture.edt(() -> {
            System.out.println("started port=" + ServerConfigurationPanel.getPort() + " path=" + ServerConfigurationPanel.getContextPath()
                + " colour=" + ColourConfigurationTablePanel.getColourMapping(args[0]).getRGB());
            if (args.length > 2) {
                ServerConfigurationPanel.portTextField.setText(args[2]);
                ServerConfigurationPanel.contextPathTextField.setText(args[3]);
                ColourConfigurationTablePanel.registerActionColour(args[0], new Color(Integer.parseInt(args[4])));
            }
            Window window = window();
            MonitorFixture.button(window, "Save settings to configuration file").setSelected("save".equals(args[1]));
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        });
    }

    private static Window window() {
        return MiniSOAPMonitor.getSOAPMonitorTable() == null ? null : SwingUtilities.getWindowAncestor(MiniSOAPMonitor.getSOAPMonitorTable());
    }
}
