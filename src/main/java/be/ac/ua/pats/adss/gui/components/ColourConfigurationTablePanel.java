/*
 * Shows and edits a table that maps WS-Addressing action URIs to highlight colours, kept in two
 * static index-aligned lists that the rest of the monitor reads through the static accessors at
 * the end. All edits, from the popup menu, the colour cell editor or outside callers, funnel into
 * registerActionColour, which updates the lists, notifies this table's model and then refreshes
 * the SOAP monitor table so its highlighting follows. Because the table and the lists are static,
 * a panel must be constructed before registerActionColour is called, and every panel shares the
 * same mappings. White means "no mapping": registering white removes an entry, and lookups return
 * white when nothing is mapped.
 */
package be.ac.ua.pats.adss.gui.components;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultRowSorter;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * This class implements a table panel that handles the configuration of colour
 * mappings of WS-Addressing actions, so the user can instruct the
 * colour-highlighting component to use particular colours for particular
 * actions.<p>
 * In fact, this class groups the collections and methods that manage the
 * colour-highlighting engine of this tool.
 *
 */
public class ColourConfigurationTablePanel extends JPanel {

    /**
     * One popup menu serves both the table body and its header; the delete item is enabled or
     * disabled each time the menu is shown.
     */
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem deleteMenuItem;
    private static final String INSERT_CMD = "New colour mapping...";
    private static final String DELETE_CMD = "Remove colour mapping...";
    private JScrollPane colourScrollPane;
    /**
     * Static so the static registration methods can notify its model; each new panel replaces it
     * with its own table.
     */
    private static JTable colourTable;

    /**
     * Creates new form ColourConfigurationTablePanel
     */
    public ColourConfigurationTablePanel() {
        initComponents();
    }

    private void initComponents() {

        colourScrollPane = new JScrollPane();
        colourTable = new JTable();

        colourScrollPane.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "SOAP Monitor Configuration: Colour Mappings",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                MiniSOAPMonitor.FONT_BOLD));
        colourScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // The model has no backing fields of its own and reads the static actions and colours
        // lists directly.
        colourTable.setModel(new ColourTableModel());
        colourTable.setCellSelectionEnabled(false);
        colourTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        colourTable.setRowSelectionAllowed(true);
        colourTable.setColumnSelectionAllowed(false);
        colourTable.setSelectionBackground(Color.WHITE);
        colourTable.setSelectionForeground(Color.BLACK);
        colourTable.getTableHeader().setReorderingAllowed(false);

        // Weights of 0.9 and 0.1 give the action column most of the width, since scrolling
        // sideways is disabled.
        Utilities.setPreferredColumnWidths(colourTable, new double[]{0.9, 0.1});

        colourTable.setDefaultRenderer(Color.class, new ColourRenderer());
        colourTable.setDefaultRenderer(String.class, new MyStringRenderer());

        colourTable.setDefaultEditor(Color.class, new ColourEditor());

        // The automatic sorter makes view rows differ from model rows, which is why the renderers
        // and the editor convert row indexes before reading the model. The cast on the next line
        // relies on the header's default renderer being a JLabel.
        colourTable.setAutoCreateRowSorter(true);
        ((JLabel) colourTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(JLabel.CENTER);

        // Sorting on column 0 ascending keeps the actions in alphabetical order whatever order
        // they were registered in.
        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(1);
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        ((DefaultRowSorter) colourTable.getRowSorter()).setSortKeys(sortKeys);

        JMenuItem insertMenuItem = new JMenuItem(INSERT_CMD);
        deleteMenuItem = new JMenuItem(DELETE_CMD);
        ActionListener popupHandler = new TablePopupActionAdapter();
        insertMenuItem.addActionListener(popupHandler);
        deleteMenuItem.addActionListener(popupHandler);
        popupMenu.add(insertMenuItem);
        popupMenu.add(deleteMenuItem);
        // The table body passes true so a right-click selects the row under the pointer and allows
        // deletion; the header passes false, so only insertion is offered there.
        colourTable.addMouseListener(new ColourTablePopupListener(true));
        colourTable.getTableHeader().addMouseListener(new ColourTablePopupListener(false));

        colourScrollPane.setViewportView(colourTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING).addComponent(colourScrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING).addComponent(colourScrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    }

    private final class ColourTablePopupListener extends PopupListener {

        public ColourTablePopupListener(boolean enableDelete) {
            super(enableDelete);
        }

        @Override
        protected void showPopup(MouseEvent e) {
            // Only the trigger event opens the menu, so ordinary clicks do not.
            if (e.isPopupTrigger()) {
                if (enableDelete) {
                    Point p = e.getPoint();
                    int row = colourTable.rowAtPoint(p);
                    // Selecting the row under the pointer is what lets the delete command find its
                    // target through getSelectedRow.
                    colourTable.setRowSelectionInterval(row, row);
                }
                deleteMenuItem.setEnabled(enableDelete);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private final class TablePopupActionAdapter implements ActionListener {

        /**
         * Created once per adapter and reused; it is modal, so showing it blocks actionPerformed
         * until the user closes it.
         */
        private ChangeColourSettingsDialog dialog = new ChangeColourSettingsDialog((JFrame) SwingUtilities.getRoot(colourTable), true);

        public TablePopupActionAdapter() {
            dialog.setLocationRelativeTo(colourTable);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            // This is a view index; the later getValueAt call is the table's own, which converts
            // it to the model row itself.
            int row = colourTable.getSelectedRow();

            if (INSERT_CMD.equals(command)) {
                dialog.setVisible(true);

                // Runs after the modal dialog closes; registerActionColour ignores a null action
                // or colour and rejects an action that does not parse as a URI.
                registerActionColour(dialog.getWsaAction(), dialog.getColor());
                // Clearing the dialog's fields keeps a later insert from starting with the
                // previous entry.
                dialog.resetValues();
            } else if (DELETE_CMD.equals(command)) {
                String action = (String) colourTable.getValueAt(row, 0);
                // Deletion reuses the white-means-remove rule, so the lists and the model
                // notifications stay handled in one place.
                registerActionColour(action, Color.WHITE);
            }

            colourTable.clearSelection();
        }
    }

    private final static class ColourTableModel extends AbstractTableModel {

        private final String WS_A_ACTION_COLUMN = "WS-A Action URI";
        private final String COLOUR_COLUMN = "Colour";
        private final Class[] columnTypes = new Class[]{String.class, Color.class};
        private final String[] columnNames = new String[]{WS_A_ACTION_COLUMN, COLOUR_COLUMN};

        @Override
        public Class getColumnClass(int columnIndex) {
            return columnTypes[columnIndex];
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the colour column opens an editor. AbstractTableModel.setValueAt does nothing,
            // so the edit takes effect through the editor's call to registerActionColour, not
            // through the model.
            return (columnIndex == 1);
        }

        @Override
        public int getRowCount() {
            // Row count comes from the colours list; it equals the actions list's size because
            // both are always changed together.
            return colours.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return actions.get(rowIndex);
                case 1:
                    return colours.get(rowIndex);
            }
            return null;
        }
    }

    private final class ColourRenderer extends JLabel
            implements TableCellRenderer {

        public ColourRenderer() {
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column) {
            // The passed value is ignored; the colour is reread from the model at the converted
            // row, so the swatch matches the mapping after sorting.
            Color colour = (Color) table.getModel().getValueAt(table.convertRowIndexToModel(row), 1);
            setBackground(colour);

            // A border in the table's background colour, 2 pixels above and below and 5 at the
            // sides, insets the swatch so it does not fill the cell edge to edge.
            setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground()));

            return this;
        }
    }

    private final class MyStringRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String action = (String) table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);

            // The tooltip shows the full action URI, which the narrowed column may cut off.
            setToolTipText(action);

            return cell;
        }
    }

    private final class ColourEditor extends AbstractCellEditor
            implements TableCellEditor, ActionListener {

        Color currentColor;
        String action;
        /**
         * The button is what the table places in the cell while editing; its EDIT command opens
         * the colour chooser.
         */
        JButton button = new JButton();
        JColorChooser colorChooser;
        JDialog dialog;
        protected static final String EDIT = "edit";

        public ColourEditor() {
            button.setActionCommand(EDIT);
            button.addActionListener(this);
            button.setBorderPainted(false);
            button.setVisible(false);

            colorChooser = new JColorChooser();
            colorChooser.setColor(currentColor);
            // The editor itself is the chooser dialog's OK listener; with no cancel listener,
            // cancelling leaves the mapping unchanged.
            dialog = JColorChooser.createDialog(button, "Change Color...", true, colorChooser, this, null);
            dialog.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(MiniSOAPMonitor.PATS_LOGO_LOCATION)));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // EDIT comes from the cell button; any other command is the chooser's OK, which
            // reaches this method while the modal dialog is still open.
            if (EDIT.equals(e.getActionCommand())) {
                colorChooser.setColor(currentColor);
                dialog.setVisible(true);

                // Editing stops only after the modal dialog closes, whether the user confirmed or
                // cancelled.
                fireEditingStopped();
            } else {
                currentColor = colorChooser.getColor();
                // Choosing white in the chooser removes the mapping rather than storing a white
                // colour.
                registerActionColour(action, currentColor);
            }
        }

        @Override
        public Object getCellEditorValue() {
            return currentColor;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            currentColor = (Color) value;
            // The action is captured at edit start, converted to the model row, so a later OK
            // applies to the row the user actually clicked.
            action = (String) table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);
            return button;
        }
    }
    //table stuff
    private static final ArrayList<String> actions = new ArrayList<String>();
    /**
     * Parallel to the actions list: index i in one always pairs with index i in the other, and the
     * table model rows follow the same indexes.
     */
    private static final ArrayList<Color> colours = new ArrayList<Color>();

    /**
     * Returns the colour the action had before, or null if the action was new; a new action is
     * appended at the end of both lists.
     */
    private static synchronized Color putColourMapping(String action, Color colour) {
        Color previous = null;

        int index = actions.indexOf(action);
        if (index != -1) {
            previous = colours.get(index);

            colours.set(index, colour);
        } else {
            actions.add(action);
            colours.add(colour);
        }

        return previous;
    }

    /**
     * Removes the same index from both lists so their pairing stays aligned.
     */
    private static synchronized void removeColourMapping(int index) {
        actions.remove(index);
        colours.remove(index);
    }

    /**
     * Associates a {@code Color} with a given <i>WS-Addressing Action URI</i>.
     * Associating {@code Color.WHITE} removes the mapping.
     *
     * @param action The <i>WS-Addressing Action URI</i> to be highlighted with
     * the {@code colour} given.
     * @param colour The {@code Color} that will be associated with the
     * <i>WS-Addressing Action</i>.
     * @see #getColourMapping(java.lang.String)
     */
    public static void registerActionColour(String action, Color colour) {
        // An invalid URI throws from the URI constructor before any list or model changes, so a
        // refused request leaves everything as it was.
        try {
            if ((action == null) || (colour == null)) {
                return;
            }
            new URI(action);

            // This uses the static table, so a panel must exist first.
            AbstractTableModel model = (AbstractTableModel) colourTable.getModel();

            int row = actions.indexOf(action);
            if (row != -1) {
                if (Color.WHITE.equals(colour)) {
                    removeColourMapping(row);

                    // The deleted row is reported by its model index; the sorter maps it to
                    // whatever view position it held.
                    model.fireTableRowsDeleted(row, row);
                } else {
                    putColourMapping(action, colour);

                    model.fireTableCellUpdated(row, 1);
                }
            } else if (!Color.WHITE.equals(colour)) {
                // Read before the insert, so it is the index the new row will take: with 3
                // mappings, the new one lands at model row 3.
                row = model.getRowCount();

                putColourMapping(action, colour);

                model.fireTableRowsInserted(row, row);
            }

            ((AbstractTableModel) MiniSOAPMonitor.getSOAPMonitorTable().getModel()).fireTableDataChanged();
        } catch (URISyntaxException exception) {//the action is not a valid WSA action
            exception.printStackTrace();

            // The colour is known to be non-null here, because null input returned before the URI
            // check.
            MiniSOAPMonitor.logSystemEvent("The request to associate color " + colour.getRGB() + " with action " + action + " was refused [" + exception.getClass().getName() + ']');
        }
    }

    /**
     * Returns the {@code Color} associated with <i>action</i> in the colour
     * mappings, or {@code Color.WHITE} if there is none.
     *
     * @param action The <i>WS-Addressing Action URI</i> that is used as key by
     * the colour mapping.
     * @return The {@code Color} associated with <i>action</i> in the colour
     * mappings.
     * @see #registerActionColour(java.lang.String, java.awt.Color)
     */
    public static Color getColourMapping(String action) {
        // Unlike the writers, this lookup is not synchronized.
        int index = actions.indexOf(action);

        if (index == -1) {
            // Callers cannot tell an unmapped action from one explicitly mapped to white, which is
            // consistent with white never being stored.
            return Color.WHITE;
        }

        return colours.get(index);
    }

    /**
     * Returns an <b>unmodifiable</b> view of the current colour mappings.
     *
     * @return An <b>unmodifiable</b> view of the current colour mappings.
     * @see #registerActionColour(java.lang.String, java.awt.Color)
     * @see #getColourMapping(java.lang.String)
     */
    public static Map<String, Color> getColourMappings() {
        // Copies into a new map each call, so the result is a snapshot that later registrations do
        // not change, and it does not keep the table's order.
        Map<String, Color> retour = new HashMap<String, Color>();

        for (int i = 0; i < actions.size(); i++) {
            retour.put(actions.get(i), colours.get(i));
        }

        return Collections.unmodifiableMap(retour);
    }
}
