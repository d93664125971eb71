/*
 * Shows a read-only log of SOAP messages in a table with three columns: time, direction and WS-A
 * action. The entries live in one static list that the model, the cell renderer and logSoapMessage
 * all use, so every table instance shows the same rows. New entries are appended on the event
 * dispatch thread, and the model then announces the inserted row. Each cell takes the colour
 * configured for its row's action, and its tooltip shows that row's SOAP envelope as text in a
 * multi-line tooltip.
 */
package be.ac.ua.pats.adss.gui.components;

import au.com.dorvavo.table.CellColorProvider;
import au.com.dorvavo.table.CellColorRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.StringUtils;
import org.apache.muse.util.xml.XmlUtils;
import org.w3c.dom.Element;

public class SoapMonitorTable extends JTable
{

    public SoapMonitorTable()
    {
        super(new SoapMonitorTableModel());
        
        // Row selection is disabled and the column order is fixed.
        setRowSelectionAllowed(false);
        getTableHeader().setReorderingAllowed(false);
        
        DefaultTableCellRenderer plainRenderer = new SoapMonitorTableCellRenderer();
        plainRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        // row background follows the colour configured for the message's action
        CellColorProvider colourProvider = new CellColorProvider() 
        {
            @Override
            public Color getForeground(int row, int column) { return Color.BLACK; }

            @Override
            public Color getBackground(int row, int column)
            {
                // Reads the action from model column 2.
                String action = (String)getModel().getValueAt(row, 2);
                return ColourConfigurationTablePanel.getColourMapping(action);
            }
        };
      
        TableCellRenderer colorWrapRenderer = new CellColorRenderer(plainRenderer, colourProvider);

        // Date and String are the only classes getColumnClass reports, so every column goes
        // through the colouring renderer. The direction column is declared String, and its enum
        // values are shown through their text.
        setDefaultRenderer(Date.class, colorWrapRenderer);
        setDefaultRenderer(String.class, colorWrapRenderer);
        
        ((JLabel)getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        
        // Without a row sorter, view rows equal model rows, so the colour provider's row indices
        // point straight into the data.
        setAutoCreateRowSorter(false);
    }
    
    @Override
    public JToolTip createToolTip() 
    {
        // The renderer sets the serialised envelope as the tooltip, and this tooltip type displays
        // that text.
        JToolTip tip = new MultiLineToolTip();
        tip.setComponent(this);
        return tip;
    }
       
    public static enum Direction 
    {
        INCOMING,
        OUTGOING
    }
        
    
    /**
     * Backed by the static data list. Columns 0, 1 and 2 hold the entry's date, direction and
     * action, and no cell is editable.
     */
    protected static final class SoapMonitorTableModel extends AbstractTableModel
    {            
        private final String WS_A_ACTION_COLUMN = "WS-A Action URI";
        private final String DIRECTION_COLUMN = "Direction";
        private final String TIME_COLUMN = "Time";

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) 
        { return false; }
       
        
        @Override
        public Class getColumnClass(int columnIndex) 
        { return columnTypes[columnIndex]; }
    
        private final Class[] columnTypes = new Class[]
        {
            Date.class, String.class, String.class
        };
        
        
        @Override
        public int getRowCount() 
        { return data.size(); }

        @Override
        public int getColumnCount() 
        { return columnNames.length; }

        private final String[] columnNames = new String[]
        {
            TIME_COLUMN,
            DIRECTION_COLUMN,
            WS_A_ACTION_COLUMN
        };

        @Override
        public String getColumnName(int columnIndex) 
        { return columnNames[columnIndex]; }


        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Any other column index returns null.
            switch (columnIndex)
            {
                case 0:
                    return data.get(rowIndex).getDate();
                case 1:
                    return data.get(rowIndex).getDirection();
                case 2:
                    return data.get(rowIndex).getAction();
                default:
                    return null;
            }
        }
        
    }

    /**
     * Sets the tooltip every time a cell is painted, so the row's envelope is serialised again on
     * each paint. The view row is converted to a model row before it indexes the data, and chomp
     * drops a single trailing line break.
     */
    protected static final class SoapMonitorTableCellRenderer extends DefaultTableCellRenderer
    {               
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
        {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);                        
            row = table.convertRowIndexToModel(row);                                    
            setToolTipText(StringUtils.chomp(XmlUtils.toString(data.get(row).getSoapEnvelope(), false, true)));
            return cell;
        }            
    }  
    
    /**
     * Added to only inside the event-queue task of logSoapMessage, and read by the model and
     * renderer, which Swing also calls on that thread.
     */
    private static List<SoapMonitorDataEntry> data = new ArrayList<SoapMonitorDataEntry>();
        
    public static final class SoapMonitorDataEntry
    {
        private final Date date;
        private final Direction direction;
        private final String action;
        private final Element envelope;
        
        public SoapMonitorDataEntry(Direction direction, String action, Element envelope)
        {
            // The timestamp is taken when the entry is built, which is the moment logSoapMessage
            // is called, not when the row appears.
            this.date = new Date();    
            this.direction = direction;
            this.action = action;
            this.envelope = envelope;
        }
        
        public Date getDate() 
        { return date; }
        
        public Direction getDirection()
        { return direction; }
        
        public String getAction()
        { return action; }
        
        public Element getSoapEnvelope()
        { return envelope; }
    }
    
    /**
     * Appends, then reports the new last index. For example, after the third entry row is 2 and
     * rows 2 to 2 are announced. Both happen on the event dispatch thread, which reads the data, so
     * this method may be called from any thread.
     */
    public synchronized void logSoapMessage(Element envelope, String action, Direction direction)
    {
        // Built on the calling thread, so the time shown is the time of the call.
        final SoapMonitorDataEntry entry = new SoapMonitorDataEntry(direction, action, envelope);
        // invokeLater runs tasks in the order they were queued, so rows appear in the order of the
        // calls.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                data.add(entry);
                SoapMonitorTableModel model = (SoapMonitorTableModel)getModel();
                int row = model.getRowCount() - 1;
                model.fireTableRowsInserted(row, row);
            }
        });
    }
}
