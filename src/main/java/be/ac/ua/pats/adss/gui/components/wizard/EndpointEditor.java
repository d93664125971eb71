package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor of a WS-A endpoint reference: the address, and the reference parameters as XML text with
 * the namespace mappings of the prefixes used in them.
 */
public class EndpointEditor extends JPanel {

    private final JTextField addressTextField = new JTextField();
    private final XsdAnyTextArea parametersTextArea = new XsdAnyTextArea();

    public EndpointEditor() {
        JPanel addressPanel = new JPanel(new BorderLayout(5, 0));
        addressPanel.add(new JLabel("Address"), BorderLayout.WEST);
        addressTextField.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        addressPanel.add(addressTextField, BorderLayout.CENTER);
        parametersTextArea.setBorder(BorderFactory.createTitledBorder("Reference Parameters"));

        setLayout(new BorderLayout(0, 5));
        add(addressPanel, BorderLayout.NORTH);
        add(parametersTextArea, BorderLayout.CENTER);
    }

    public void setAddress(String address) {
        addressTextField.setText(address);
    }

    public String getAddress() {
        return addressTextField.getText().trim();
    }

    /**
     * @return the XML text of the reference parameters, "" when there are none
     */
    public String getReferenceElements() {
        return parametersTextArea.getExpression().trim();
    }

    /**
     * @return prefix to namespace URI, for the prefixes used in the reference parameters
     */
    public Map<String, String> getNamespaceMappings() {
        return parametersTextArea.getNamespaceMappings();
    }
}
