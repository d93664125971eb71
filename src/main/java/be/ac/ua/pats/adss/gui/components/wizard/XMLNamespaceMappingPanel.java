/*
 * Shows a two-by-two grid of a labelled prefix field and a labelled namespace URI field, and
 * returns the text of each field.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The fields of the "Enter XML Namespace Mapping..." dialog: a prefix and a namespace URI.
 */
public class XMLNamespaceMappingPanel extends JPanel {

    private final JTextField prefixTextField = new JTextField(10);
    private final JTextField namespaceURITextField = new JTextField(30);

    public XMLNamespaceMappingPanel() {
        // The grid has 2 rows and 2 columns with 5-pixel gaps, so each label sits to the left of
        // the field added after it.
        super(new GridLayout(2, 2, 5, 5));
        add(new JLabel("Prefix"));
        add(prefixTextField);
        add(new JLabel("Namespace URI"));
        add(namespaceURITextField);
    }

    /**
     * Leading and trailing blanks are dropped, so " p " comes back as "p".
     */
    public String getPrefix() {
        return prefixTextField.getText().trim();
    }

    public String getNamespaceURI() {
        return namespaceURITextField.getText().trim();
    }
}
