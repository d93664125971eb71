package be.ac.ua.pats.adss.gui.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Base of the table popup listeners. The popup trigger comes on press on some platforms and on
 * release on others, so both are handed to showPopup, which checks the trigger itself.
 */
public abstract class PopupListener extends MouseAdapter {

    /**
     * Whether the popup offers the delete command (true on table rows, false on the header).
     */
    protected final boolean enableDelete;

    public PopupListener(boolean enableDelete) {
        this.enableDelete = enableDelete;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    protected abstract void showPopup(MouseEvent e);
}
