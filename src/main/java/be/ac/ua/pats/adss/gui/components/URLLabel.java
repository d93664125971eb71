package be.ac.ua.pats.adss.gui.components;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;

/**
 * Label that shows its text as a link and opens the URL in the desktop's browser when clicked,
 * where the desktop offers one.
 */
public class URLLabel extends JLabel {

    public URLLabel(String text, final String url) {
        super("<html><u>" + text + "</u></html>");
        setToolTipText(url);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                        Desktop.getDesktop().browse(URI.create(url));
                    else
                        MiniSOAPMonitor.logSystemEvent("No desktop browser available to open " + url);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }
}
