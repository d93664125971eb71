/*
 * A Swing panel that pairs a wrapping text area for an expression with a sorted, read-only table
 * of prefix-to-namespace-URI mappings. The mappings live in two parallel lists, prefixes and
 * namespaces, that share indices; the inner table model reads those lists directly, so every
 * change to them is followed by a matching table-model event. New mappings come from the button or
 * the table's popup menu. Both paths end in newNamespaceMapping, which prompts, validates and
 * calls registerNamespaceMapping; removal goes through the popup only. Callers read the text with
 * getExpression and the mappings with getNamespaceMappings, check both together with
 * validateXPath, and clear both with reset.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.ChangeColourSettingsDialog;
import be.ac.ua.pats.adss.gui.components.PopupListener;
import be.ac.ua.pats.adss.gui.components.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultRowSorter;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.muse.util.StringUtils;

public class XsdAnyTextArea extends JPanel {
  /**
   * One popup menu is shared by the listeners on the table body and on the header; each listener
   * adjusts it before showing it.
   */
  private JPopupMenu popupMenu = new JPopupMenu();
  private static final String NEW_ROW_CMD = "Define new namespace mapping...";
  private static final String DELETE_ROW_CMD = "Remove namespace mapping...";
  /**
   * Kept as a field so the popup listener can enable or disable it on every click.
   */
  private JMenuItem deleteMenuItem = null;

  /**
   * Creates new form XsdAnyTextArea
   */
  public XsdAnyTextArea() {
    initComponents();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    xsdAnyScrollPane = new JScrollPane();
    xsdAnyTextArea = new JTextArea();
    nsScrollPane = new JScrollPane();
    nsTable = new JTable();
    newNSMappingButton = new JButton();
    infoLabel = new JLabel();

    // Horizontal scrolling is turned off and line wrap is turned on below, so long expressions
    // wrap instead of widening the view.
    xsdAnyScrollPane.setHorizontalScrollBarPolicy(
    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    xsdAnyTextArea.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
    xsdAnyTextArea.setColumns(20);
    xsdAnyTextArea.setFont(MiniSOAPMonitor.FONT_PLAIN);
    xsdAnyTextArea.setLineWrap(true);
    xsdAnyTextArea.setRows(5);
    xsdAnyScrollPane.setViewportView(xsdAnyTextArea);

    nsScrollPane.setHorizontalScrollBarPolicy(
    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    nsTable.setModel(new NamespacesTableModel());

    nsTable.getTableHeader().setReorderingAllowed(false);
    nsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    nsTable.setRowSelectionAllowed(true);
    nsTable.setColumnSelectionAllowed(false);
    // Selected rows are painted white with black text rather than with the look-and-feel highlight
    // colours.
    nsTable.setSelectionBackground(Color.WHITE);
    nsTable.setSelectionForeground(Color.BLACK);
    nsScrollPane.setViewportView(nsTable);

    // The renderer is registered for String.class, and the model reports String for both columns,
    // so it draws every cell.
    nsTable.setDefaultRenderer(String.class, new NamespacesTableCellRenderer());

    // The row sorter is created here for the model set above, which is why setModel has to come
    // first.
    nsTable.setAutoCreateRowSorter(true);
    ((JLabel) nsTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment( JLabel.CENTER );

    // The table starts sorted by prefix, ascending. View row order can therefore differ from list
    // order, so view indices must be converted to model indices before they touch the lists.
    List < RowSorter.SortKey > sortKeys = new ArrayList<RowSorter.SortKey>( 1 );
    sortKeys.add( new RowSorter.SortKey( 0, SortOrder.ASCENDING ) );
    ((DefaultRowSorter) nsTable.getRowSorter()).setSortKeys( sortKeys );

    final JMenuItem addMenuItem = new JMenuItem(NEW_ROW_CMD);
    deleteMenuItem = new JMenuItem(DELETE_ROW_CMD);

    // A single listener serves both menu items and tells them apart by action command, which
    // defaults to each item's label text.
    ActionListener popupHandler = new TablePopupActionAdapter();
    addMenuItem.addActionListener(popupHandler);
    deleteMenuItem.addActionListener(popupHandler);
    popupMenu.add(addMenuItem);
    popupMenu.add(deleteMenuItem);

    // Body clicks pass true, which enables delete and selects the clicked row; header clicks pass
    // false, which disables delete.
    nsTable.addMouseListener(new XsdAnyEditorPopupListener(true));
    nsTable.getTableHeader().addMouseListener(new XsdAnyEditorPopupListener(false));

    newNSMappingButton.setText("New Namespace Mapping...");
    newNSMappingButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          newNSMappingButtonActionPerformed(evt);
        }
      });

    infoLabel.setText("<html><center><i>Right-click the namespace mappings<br>table to display context menu.</i></center></html>");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(xsdAnyScrollPane, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addGroup(layout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addComponent(newNSMappingButton))
                .addComponent(nsScrollPane, GroupLayout.PREFERRED_SIZE, 194, GroupLayout.PREFERRED_SIZE)))
    );
    // Both scroll panes are linked to the same width here and to the same height below.
    layout.linkSize(SwingConstants.HORIZONTAL, new java.awt.Component[] {nsScrollPane, xsdAnyScrollPane});

    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(xsdAnyScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(nsScrollPane, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(newNSMappingButton))
            .addContainerGap())
    );
    layout.linkSize(SwingConstants.VERTICAL, new java.awt.Component[] {nsScrollPane, xsdAnyScrollPane});

  }

  private void newNSMappingButtonActionPerformed(java.awt.event.ActionEvent evt) {
    newNamespaceMapping();
  }

  public String getExpression() {
    return xsdAnyTextArea.getText();
  }

  private javax.swing.JLabel infoLabel;
  private javax.swing.JButton newNSMappingButton;
  private javax.swing.JScrollPane nsScrollPane;
  private javax.swing.JTable nsTable;
  private javax.swing.JScrollPane xsdAnyScrollPane;
  private javax.swing.JTextArea xsdAnyTextArea;

  /**
   * Reads the outer lists live rather than copying them. Cells are never editable, so the lists
   * change only through registerNamespaceMapping and removeNamespaceMapping.
   */
  private final class NamespacesTableModel extends javax.swing.table.AbstractTableModel {
    private final Class[] columnTypes = {String.class, String.class};
    private final String[] columnNames = {"Prefix", "Namespace URI"};

    public Class getColumnClass(int columnIndex) {
      return columnTypes[columnIndex];
    }

    public String getColumnName(int columnIndex) {
      return columnNames[columnIndex];
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    public int getRowCount() {
      return XsdAnyTextArea.this.prefixes.size();
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public Object getValueAt(int rowIndex, int
      columnIndex) {
      switch (columnIndex) {
        case 0:
          return XsdAnyTextArea.this.prefixes.get(rowIndex);
        case 1:
          return XsdAnyTextArea.this.namespaces.get(rowIndex);
        default:
          // Only reached for a column index outside the two declared columns.
          return null;
      }
    }
  }

  private static final class NamespacesTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Sorting and column moves make view indices differ from model indices, so both are
        // converted before the model is read.
        row = table.convertRowIndexToModel(row);
        column = table.convertColumnIndexToModel(column);
        String content = (String) table.getModel().getValueAt(row, column);
        // The prefix column's tooltip shows the declaration form. For example, a cell holding
        // "soap" gets the tooltip "xmlns:soap"; a URI cell's tooltip is the URI itself.
        setToolTipText(column == 0 ? "xmlns:" + content : content);
        return cell;
    }
  }

  private final class XsdAnyEditorPopupListener extends PopupListener {
    public XsdAnyEditorPopupListener(boolean enableDelete) {
      super(enableDelete);
    }

    protected void showPopup(MouseEvent e) {
      // Acts only on events the platform reports as popup triggers.
      if (e.isPopupTrigger()) {
        if (enableDelete) {
          Point p = e.getPoint();
          // Selects the row under the pointer so that a following delete removes that row rather
          // than an earlier selection.
          int row = nsTable.rowAtPoint(p);
          nsTable.setRowSelectionInterval(row, row);
        }
        deleteMenuItem.setEnabled(enableDelete);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  private final class TablePopupActionAdapter implements ActionListener {
    private ChangeColourSettingsDialog dialog;

    public TablePopupActionAdapter() {
      dialog = new ChangeColourSettingsDialog((JFrame) SwingUtilities.getRoot(nsTable), true);
      dialog.setLocationRelativeTo(nsTable);
    }
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (NEW_ROW_CMD.equals(command)) {
        newNamespaceMapping();
      } else if (DELETE_ROW_CMD.equals(command)) {
        // The selection is a view row, and the sorter may reorder rows, so it is converted to the
        // list index before removal.
        int row = nsTable.getSelectedRow();
        removeNamespaceMapping(nsTable.convertRowIndexToModel(row));
      }
      // Clears the selection after either command so the next popup starts with none.
      nsTable.clearSelection();
    }
  }

  private void newNamespaceMapping() {
    // Wraps the entry panel so the dialog code reads the prefix and URI through one object.
    final class QueryComponent {
      private final XMLNamespaceMappingPanel mainPanel = new XMLNamespaceMappingPanel();

      /**
       * @return prefix
       */
      public String getPrefix() {
        return mainPanel.getPrefix();
      }

      /**
       * @return Namespace URI
       */
      public String getNamespaceURI() {
        return mainPanel.getNamespaceURI();
      }

      /**
       * @return GUI component
       */
      public JComponent getComponent() {
        return mainPanel;
      }
    }

    QueryComponent query = new QueryComponent();

    // The dialog has no parent frame and blocks until the user confirms or cancels; cancel adds
    // nothing.
    int result = JOptionPane.showConfirmDialog(null, query.getComponent(), "Enter XML Namespace Mapping...", JOptionPane.OK_CANCEL_OPTION);
    if (result == JOptionPane.OK_OPTION) {

      // One leading "xmlns:" is stripped before validation, so "xmlns:ns1" is checked as "ns1". An
      // empty prefix passes validatePrefix here and is refused later in registerNamespaceMapping.
      String prefix = StringUtils.replaceFirst(query.getPrefix(), "xmlns:", Utilities.EMPTY_STRING);
      String uri = query.getNamespaceURI();
      boolean uriProblem = !Utilities.isValidURI(uri);
      boolean prefixProblem = !validatePrefix(prefix);

      // Only one warning is shown per attempt, and nothing is registered unless both the URI and
      // the prefix pass.
      if (uriProblem && prefixProblem) {
        JOptionPane.showMessageDialog(getParent(), "You entered invalid XML namespace URI and prefix", "Validation Error", JOptionPane.WARNING_MESSAGE);
      } else if (uriProblem) {
        JOptionPane.showMessageDialog(getParent(), "You entered an invalid XML namespace URI", "Validation Error", JOptionPane.WARNING_MESSAGE);
      } else if (prefixProblem) {
        JOptionPane.showMessageDialog(getParent(), "You entered an invalid XML prefix", "Validation Error", JOptionPane.WARNING_MESSAGE);
      } else {
        // The raw entries are passed on; registerNamespaceMapping repeats the stripping and the
        // URI check itself.
        registerNamespaceMapping(query.getPrefix(), query.getNamespaceURI());
      }

    }
  }

  /**
   * Index i of prefixes pairs with index i of namespaces. A prefix appears at most once, because
   * putNamespaceMapping overwrites an existing prefix's URI instead of appending.
   */
  private final ArrayList<String> prefixes = new ArrayList<String>();
  private final ArrayList<String> namespaces = new ArrayList<String>();

  /**
   * Put namespace mapping
   * @param prefix Prefix
   * @param uri URI
   * @return previous namespace
   */
  private String putNamespaceMapping(String prefix, String uri) {
    String previous = null;
    int index = prefixes.indexOf(prefix);

    if (index != -1) {
      previous = namespaces.get(index);
      namespaces.set(index, uri);
    } else {
      prefixes.add(prefix);
      namespaces.add(uri);
    }
    return previous;
  }

  /**
   * Remove namespace mapping at the specified index
   * @param index Index
   */
  private void removeNamespaceMapping(int index) {
    // Removes from both lists so their indices stay aligned, then tells the table that the row is
    // gone.
    prefixes.remove(index);
    namespaces.remove(index);
    ((AbstractTableModel) nsTable.getModel()).fireTableRowsDeleted(index, index);
  }

  /**
   * Registers new namespace mapping. Note: default or overriding namespaces are not allowed!
   * @param prefix Prefix to use
   * @param uri Namespace URI
   */
  public void registerNamespaceMapping(String prefix, String uri) {
    if (prefix == null || uri == null) {
      return;
    }
    if (!Utilities.isValidURI(uri)) {
      MiniSOAPMonitor.logSystemEvent("The XML namespace mapping prefix '" + prefix + "' onto URI '" + uri + "' has been refused.");
      return;
    }

    prefix = StringUtils.replaceFirst(prefix, "xmlns:", Utilities.EMPTY_STRING);

    // The empty check runs after "xmlns:" is stripped, so "xmlns:" alone is refused too.
    if (prefix.isEmpty()) {
      MiniSOAPMonitor.logSystemEvent("Default namespaces not supported in SOAP messages as this causes undefined behavior");
      return;
    }

    if (!validatePrefix(prefix)) {
      MiniSOAPMonitor.logSystemEvent("The XML namespace prefix '" + prefix + "' has been refused.");
      return;
    }

    AbstractTableModel model = (AbstractTableModel) nsTable.getModel();
    // The row index is taken before the lists change. For a new prefix it is the current row
    // count, for example 3 when three mappings exist, which is exactly the index the append gives
    // the new pair.
    int row = prefixes.indexOf(prefix);

    if (row != -1) {
      putNamespaceMapping(prefix, uri); //update in arrays
      // Only column 1 changes, because an existing prefix keeps its cell and only its URI is
      // replaced.
      model.fireTableCellUpdated(row, 1); //update in table at the given row number
    } else {
      row = model.getRowCount();
      putNamespaceMapping(prefix, uri); //add in arrays
      model.fireTableRowsInserted(row, row); //add in table at the given row number
    }
  }

  /**
   * Resets this text area by removing its contents and all namespace mappings.
   */
  public void reset() {
    xsdAnyTextArea.setText(Utilities.EMPTY_STRING);
    AbstractTableModel model = (AbstractTableModel) nsTable.getModel();
    // Rows are removed from the last index down, so each removal leaves the indices still to be
    // removed unshifted. Each removal fires its own deletion event before the final data-changed
    // event.
    int row = model.getRowCount() - 1;
    if (row >= 0) {
      for (int n = row; n >= 0; n--) {
        removeNamespaceMapping(n);
      }
      model.fireTableDataChanged();
    }
  }

  /**
   * Obtain stored namespace mappings. Note: default and overriding mappings are not allowed.
   * @return unmodifiable Map<prefix,uri>
   */
  public Map<String, String> getNamespaceMappings() {
    // A fresh map is built on every call, so later mapping changes are not reflected in one
    // already returned.
    Map<String, String> retour = new HashMap<String, String>();
    for (int i = 0; i < prefixes.size(); i++) {
      retour.put(prefixes.get(i), namespaces.get(i));
    }
    return Collections.unmodifiableMap(retour);
  }

  /**
   * Validate the XPath/XSD expression with the namespace mappings from this text area
   * @return true for a valid xPath/XSD expression or false otherwise
   */
  public boolean validateXPath() {
    // Checks the current text against a snapshot of the current mappings.
    if (!Utilities.validateXPathExpression(getExpression(), this.getNamespaceMappings())) {
      return false;
    }
    return true;
  }

  /**
   * Validate a prefix based on valid characters: [a-zA-Z0-9] and '-' characters
   * @param prefix Prefix to validate
   * @return true of false
   */
  private boolean validatePrefix(String prefix) {
    // Hyphens are removed first, and then only ASCII letters and digits may remain. For example,
    // "my-ns2" becomes "myns2" and passes, while "ns_1" fails. Because the pattern uses "*", an
    // empty prefix also passes.
    return prefix.replace("-", Utilities.EMPTY_STRING).matches("[a-zA-Z0-9]*");
  }
}
