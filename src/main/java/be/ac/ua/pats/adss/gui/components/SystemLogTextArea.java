/*
 * A read-only text area that wraps long lines at word boundaries, using the monitor's shared
 * background colour and plain font.
 */
package be.ac.ua.pats.adss.gui.components;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;

import javax.swing.JTextArea;

public class SystemLogTextArea extends JTextArea {

    public SystemLogTextArea() {
        super();
        setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        setEditable(false);
        setFont(MiniSOAPMonitor.FONT_PLAIN);
        setLineWrap(true);
        setWrapStyleWord(true);
    }
    
}
