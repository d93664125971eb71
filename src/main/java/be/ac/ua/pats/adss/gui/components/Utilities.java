package be.ac.ua.pats.adss.gui.components;

import java.awt.Dimension;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.muse.util.xml.XPathUtils;
import org.apache.xml.utils.DefaultErrorHandler;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.compiler.XPathParser;

public class Utilities {

    /**
     * This is a distinct String instance, so it must be compared with equals rather than ==.
     */
    public static final String EMPTY_STRING = new String();

    /**
     * Checks if the given string represents a valid Java URI object.
     * @return true if str represents a valid URI, or false otherwise.
     */
    public static boolean isValidURI(String uri) {
        // java.net.URI accepts an empty string as a relative reference, so an empty string is
        // rejected here. A null argument throws NullPointerException.
        if (uri.equals(EMPTY_STRING)) {
            return false;
        } else {
            try {
                new URI(uri);
                return true;
            } catch (URISyntaxException exception) {
                exception.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Sets the preferred column widths of table, given as an array of percentages in
     * format between 0.0 and 100.0.
     */
    public static void setPreferredColumnWidths(JTable table, double[] percentages) {
        Dimension tableDim = table.getPreferredSize();
        // Widths are scaled by the sum, so the percentages need not add up to 100. For example,
        // {1, 3} on a 400-pixel table gives 100 and 300. The array must hold at least one entry
        // per column.
        double total = 0.0;
        TableColumnModel columns = table.getColumnModel();
        // Sum the given percentages so they can be normalised
        for (int i = 0; i < columns.getColumnCount(); i++) {
            total = total + percentages[i];
        }
        // Set column width percentages
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            // The cast truncates, so the column widths may add up to slightly less than the table
            // width.
            column.setPreferredWidth((int) (tableDim.width * (percentages[i] / total)));
        }
    }

    /**
     * Checks whether any radio button of the given group is selected.
     */
    public static boolean isRadioButtonSelected(ButtonGroup group) {
        JRadioButton button = null;
        // Every element is cast to JRadioButton. A group holding any other kind of button throws
        // ClassCastException.
        Enumeration e = group.getElements();
        while (e.hasMoreElements()) {
            JRadioButton b = (JRadioButton) e.nextElement();
            if (b.getModel() == group.getSelection()) {
                button = b;
            }
        }
        return button != null;
    }

    /**
     * Only the syntax is checked, by parsing and compiling without evaluating. Prefixes resolve
     * through namespaceMappings. An empty expression counts as valid.
     */
    public static boolean validateXPathExpression(String expression, Map<String,String> namespaceMappings) {
        if (!expression.equals(EMPTY_STRING)) {
            try {
                XPathUtils.MapNSResolver resolver = new XPathUtils.MapNSResolver();
                resolver.addMap(namespaceMappings);
                ErrorListener errorListener = new DefaultErrorHandler();
                XPathParser parser = new XPathParser(errorListener, null);
                org.apache.xpath.compiler.Compiler compiler = new org.apache.xpath.compiler.Compiler(errorListener, null, new FunctionTable());
                // A syntax error surfaces as a TransformerException, which is turned into false.
                parser.initXPath(compiler, expression, resolver);
            } catch (TransformerException exception) {
                exception.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
