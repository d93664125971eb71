/*
 * Base table for the property tables: single-row selection, fixed column order, centred headers,
 * multi-line tooltips, and rows sorted ascending on column 0. Its model reads rows from a data set
 * that resetData swaps in, and it takes its column count and types from the static columnTypes
 * array. Subclasses write their contents into a resource-properties element through
 * updateResourcePropertyDocument.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.components.MultiLineToolTip;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.w3c.dom.Element;

public abstract class AbstractPropertiesTable extends JTable {

    protected AbstractPropertiesTable(AbstractPropertiesTableModel model) {
        super(model);
        getTableHeader().setReorderingAllowed(false);
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ((JLabel) getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        // The automatic sorter is turned off and an explicit one installed, so the table starts
        // sorted ascending on column 0 instead of unsorted.
        setAutoCreateRowSorter(false);
        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(1);
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        TableRowSorter<AbstractPropertiesTableModel> sorter = new TableRowSorter<AbstractPropertiesTableModel>(model);
        sorter.setSortKeys(sortKeys);
        setRowSorter(sorter);
    }

    @Override
    public void setModel(TableModel model) {
        // JTable's constructor calls setModel while no model is set yet, so only that first model
        // is accepted. Later calls are ignored, which keeps the row sorter bound to the same
        // model.
        if (getModel() == null) {
            super.setModel(model);
        }
    }

    public abstract void updateResourcePropertyDocument(Element resourceProperties);

    @Override
    public JToolTip createToolTip() {
        JToolTip tip = new MultiLineToolTip();
        tip.setComponent(this);
        return tip;
    }

    /**
     * Abstract table model that serves as a basis for all property table models.
     * Note that the <code>columnTypes</code> static array is shared amongst all
     * instances of the various implementations.
     */
    protected static abstract class AbstractPropertiesTableModel extends AbstractTableModel {

        protected AbstractPropertiesDataSet data;
        protected static final Class[] columnTypes = new Class[]{String.class};

        /**
         * Firing a data change makes the table and its sorter re-read every row. Passing null
         * leaves the table with zero rows.
         */
        protected void resetData(AbstractPropertiesDataSet data) {
            this.data = data;
            fireTableDataChanged();
        }

        protected final AbstractPropertiesDataSet getDataSet() {
            return data;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The cell contents can never be edited
            return false;
        }

        public int getRowCount() {
            return data == null ? 0 : data.getSize();
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            // Column 0 is String; an index past the array's length throws
            // ArrayIndexOutOfBoundsException.
            return columnTypes[columnIndex];
        }

        public int getColumnCount() {
            return columnTypes.length;
        }
    }

    protected static abstract class AbstractPropertiesDataSet {

        public abstract int getSize();

    }
}
