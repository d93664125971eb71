package be.ac.ua.pats.adss.gui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.JToolTip;

/**
 * Tooltip that shows its text on separate lines at each '\n'. The text is shown as plain text, so
 * XML markup in it is shown as it is.
 */
public class MultiLineToolTip extends JToolTip {

    private final JTextArea textArea = new JTextArea();

    public MultiLineToolTip() {
        setLayout(new BorderLayout());
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setFont(getFont());
        textArea.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        add(textArea, BorderLayout.CENTER);
    }

    @Override
    public void setTipText(String tipText) {
        super.setTipText(tipText);
        textArea.setText(tipText);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = textArea.getPreferredSize();
        Insets insets = getInsets();
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
    }

    /**
     * Paints the background only: the text area paints the text, which the tooltip UI would paint
     * again as one line.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
