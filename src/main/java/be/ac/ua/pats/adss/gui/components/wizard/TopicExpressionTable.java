package be.ac.ua.pats.adss.gui.components.wizard;

import java.awt.Component;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.notification.WsnConstants;
import org.w3c.dom.Element;

/**
 * Table displaying the topic expressions found in a resource property document, i.e. rpDoc,
 * together with their dialect.
 */
public class TopicExpressionTable extends AbstractPropertiesTable {
	
	
	/**
	 * Create a table for displaying the TopicExpressions instantiating the
	 * table model with an empty instance of the {@link TopicExpressionsDataSet} class.
	 */
	public TopicExpressionTable() {
		// A null document gives an empty data set, so the table starts with zero rows until
		// updateResourcePropertyDocument is called.
		super(new TopicExpressionTableModel(null));
		setRowSelectionAllowed(true);
		// This renderer replaces the default for every column whose class is String and adds the
		// full QName and dialect as a tooltip.
		setDefaultRenderer(String.class, new TopicExpressionsTableCellRenderer());
	}
	
	
	@Override
	public void updateResourcePropertyDocument(Element rpDoc) {
		// Create a new data set and fill it with the specified document contents
		((AbstractPropertiesTableModel)getModel()).resetData(new TopicExpressionsDataSet(rpDoc));
	}
	
	
	/**
	 * Table model for the topic expressions table content, providing a single
	 * column with the prefixed topic expression names.
	 */
	private static final class TopicExpressionTableModel extends AbstractPropertiesTableModel {
		
		
		/**
		 * Create the model with the given data set.
		 */
		protected TopicExpressionTableModel(TopicExpressionsDataSet data) {
			resetData(data);
		}

		protected String columnNames[] = { "Topic Expressions" };

		@Override
		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			QName qname = ((TopicExpressionsDataSet)data).getTopicExpressionQName(rowIndex);
			// A QName with prefix "tns" and local part "Temp" is shown as "tns:Temp". The
			// namespace URI appears only in the tooltip.
			return qname.getPrefix() + ':' + qname.getLocalPart();
		}
	}
	
	
	/**
	 * Renders the topic expression and shows its full QName and dialect in the tooltip.
	 */
	private static final class TopicExpressionsTableCellRenderer extends DefaultTableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// The data is supplied only from a single source and doesn't change since creation
				row = table.convertRowIndexToModel(row);
				TopicExpressionsDataSet data = (TopicExpressionsDataSet)
						((AbstractPropertiesTableModel)table.getModel()).getDataSet();
				setToolTipText(data.getTopicExpressionQName(row).toString() + "\n\nDialect = " +
						data.getTopicExpressionDialect(row));

			return cell;
		}
	}
	
	
	/**
	 * Stores the topic expression QNames specified in a Resource Properties XML document
	 * as a list of entries where the key is the {@link QName} of the topic expression
	 * and the value is a string specifying its dialect.
	 */
	protected static final class TopicExpressionsDataSet extends AbstractPropertiesDataSet {
		
		
		/**
		 * Stores the topic expression QNames and their dialects.
		 */
		private final List<Map.Entry<QName, String>> topicExpressions = new ArrayList<Map.Entry<QName,String>>();
		
		
		/**
		 * Fetch the topic expression QNames from the corresponding document.
		 * 
		 * @param rpDoc XML document containing the topic expressions, may be null.
		 */
		public TopicExpressionsDataSet(Element rpDoc) {
			// With no document the list stays empty and getSize returns 0.
			if (rpDoc == null) return;
			
			// A single dialect is read for the whole document and attached to every topic
			// expression found in it.
			String dialect = XmlUtils.getElementText(rpDoc, WsnConstants.TOPIC_DIALECT_QNAME);
			Element[] topics = XmlUtils.getElements(rpDoc, WsnConstants.TOPIC_EXPRESSION_QNAME);
			
			for (int n = 0; n < topics.length; n++)
				topicExpressions.add(new AbstractMap.SimpleEntry<QName, String>(XmlUtils.getQName(topics[n]), dialect));
		}

		@Override
		public int getSize() {
			return topicExpressions.size();
		}
		
		
		/**
		 * Get the given topic expression QName as specified in the Topics resource property.
		 * 
		 * @param index At which row in the table is the desired QName.
		 * @return QName corresponding to the row in the table.
		 */
		public QName getTopicExpressionQName(int index) {
			// The index is a model row; anything outside 0..getSize()-1 throws
			// IndexOutOfBoundsException.
			return topicExpressions.get(index).getKey();
		}
		
		
		/**
		 * Get the dialect for the corresponding topic expression in the Topics RP.
		 * 
		 * @param index At which row in the table is the desired value.
		 * @return Dialect corresponding to the topic expression in the row of the table.
		 * @see #getTopicExpressionQName(int)
		 */
		public String getTopicExpressionDialect(int index) {
			return topicExpressions.get(index).getValue();
		}
	}
}
