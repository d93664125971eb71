/*
 * Shows the child elements of a WS-ResourceProperties document as a one-column table, one row per
 * property, labelled prefix:localName, with that property's XML as the row tooltip.
 * updateResourcePropertyDocument wraps the given element in a ResourcePropertiesDataSet and passes
 * it to the model's resetData. The model reads each row's QName from that data set, and the
 * renderer reads the matching Element through the model's getDataSet. The data set also records
 * whether the document lists the immediate-termination manageability capability, and which
 * namespace declarations it carries.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import java.awt.Component;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.dm.muws.MuwsConstants;
import org.w3c.dom.Element;

/**
 * A table used to graphically display the ResourcePropertyDocument of a given destination.
 */
public class ResourcePropertiesTable extends AbstractPropertiesTable{

    /**
     * The renderer is registered for String.class, so it only takes effect for columns whose class
     * the model reports as String; rows cannot be selected.
     */
    protected ResourcePropertiesTable(ResourcePropertiesTableModel model){
        super(model);
        setDefaultRenderer(String.class, new ResourcePropertyTableCellRenderer());
        setRowSelectionAllowed(false);
    }

    /**
     * Creates a new properties table component.
     */
    public ResourcePropertiesTable(){
        // Starts from a null document, which the data set turns into zero rows.
        this(new ResourcePropertiesTableModel(null));
    }

    /**
     * Each call replaces the whole data set, so rows from a previous document are not kept or
     * merged.
     */
    @Override
    public void updateResourcePropertyDocument(Element rpDoc){
        ((AbstractPropertiesTableModel)getModel()).resetData(new ResourcePropertiesDataSet(rpDoc));
    }

    protected static final class ResourcePropertiesTableModel extends AbstractPropertiesTableModel{

        /**
         * There is only one column, so index 0 is the only valid columnIndex; any other index
         * throws ArrayIndexOutOfBoundsException.
         */
        private static final String[] columnNames = {"Resource Properties"};
        
        protected ResourcePropertiesTableModel(ResourcePropertiesDataSet data){
            resetData(data);
        }

        @Override
        public String getColumnName(int columnIndex){
            return ResourcePropertiesTableModel.columnNames[columnIndex];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // columnIndex is ignored because there is one column, and the cast relies on resetData
            // having received a ResourcePropertiesDataSet. For a property named Status with prefix
            // muws2 the cell reads "muws2:Status". A QName without a prefix returns an empty
            // string, so the cell reads ":Status".
            final QName qname = ((ResourcePropertiesDataSet)data).getResourcePropertyQName(rowIndex);
            return qname.getPrefix() + ':' + qname.getLocalPart();
        }
    }

    private static final class ResourcePropertyTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,  int row, int column) {
            final Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            final AbstractPropertiesTableModel dataModel = (AbstractPropertiesTableModel)table.getModel();
            // The view row is converted to a model row so the tooltip stays matched to its row
            // when a RowSorter reorders or filters the table.
            final Element rpValue = ((ResourcePropertiesDataSet)dataModel.getDataSet()).getResourcePropertyValue(table.convertRowIndexToModel(row));
            // chomp drops a trailing line break from the serialized element so the tooltip does
            // not end with an empty line.
            setToolTipText(StringUtils.chomp(XmlUtils.toString(rpValue, false, true)));
            return cell;
        }

    }

    protected static final class ResourcePropertiesDataSet extends AbstractPropertiesDataSet {

        /**
         * A list of pairs rather than a map keeps the document's element order and keeps
         * properties whose QNames are duplicated as separate rows.
         */
        private final List<Map.Entry<QName, Element>> resourceProperties = new ArrayList<Map.Entry<QName, Element>>();
        private final Map<String, String> namespaceMappings;
        private final boolean wsrlImmediateDestructionSupported;

        public ResourcePropertiesDataSet(Element rpDoc){
            // A null document gives empty arrays and an empty namespace map, so getSize is 0 and
            // the capability flag is false.
            final Element[] properties = (rpDoc == null) ? new Element[0] : XmlUtils.getAllElements(rpDoc);
            for(int n=0; n<properties.length; n++)
                resourceProperties.add(new AbstractMap.SimpleEntry<QName, Element>(XmlUtils.getElementQName(properties[n]), properties[n]));

            final List<String> capabilities = Arrays.asList((rpDoc == null) ? new String[0] : XmlUtils.getElementsText(rpDoc, MuwsConstants.MANAGEABILITY_CAPABILITY_QNAME));
            // This is an exact string match against the text of each ManageabilityCapability
            // element in the document.
            wsrlImmediateDestructionSupported = capabilities.contains("http://docs.oasis-open.org/wsrf/rlw-2/ImmediateResourceTermination");
            namespaceMappings = (rpDoc == null)
                    ? new HashMap<String, String>()
                    : XmlUtils.getAllNamespaces(rpDoc);
        }
        
        @Override
        public int getSize() {
            return resourceProperties.size();
        }

        /**
         * Gets the QName of a ResourceProperty.
         * @param index The running number of the ResourceProperty in the Document.
         * @return The QName (with namespace prefix, if specified in the document
         * via namespace attributes) of the <tt>index</tt>-th ResourceProperty.
         */
        public QName getResourcePropertyQName(int index){
            return resourceProperties.get(index).getKey();
        }

        /**
         * Gets the value of a ResourceProperty.
         * @param index The running number of the ResourceProperty in the Document.
         * @return The element corresponding to the <tt>index</tt>-th ResourceProperty.
         */
        public Element getResourcePropertyValue(int index){
            return resourceProperties.get(index).getValue();
        }

        public boolean hasWsrlDestroyCapability(){
            return wsrlImmediateDestructionSupported;
        }

        /**
         * Callers receive a read-only view, so they cannot change the stored mappings.
         */
        public Map<String, String> getNamespaceMappings(){
            return Collections.unmodifiableMap(namespaceMappings);
        }

    }
}
