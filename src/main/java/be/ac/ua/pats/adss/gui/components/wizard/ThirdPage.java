/*
 * Builds the wizard page where the user picks how to act on a WS-Resource: no actuation,
 * WS-ResourceLifetime destroy, changing one read-write resource property, or a custom actuator
 * factory class. The page listens to four sources: the resource property table taken from the
 * wizard data under RP_TABLE, that table's model, its row sorter, and its own list of actuator
 * classes. These events enable or disable the radio buttons and put either the table or the list
 * into one shared scroll pane. validateContents holds the user on the page until the chosen option
 * has its input. allowNext turns the choice into an AbstractActuatorFactory, or null, and stores
 * it under ACTUATOR_FACTORY in the settings map.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.Utilities;
import be.ac.ua.pats.adss.gui.components.wizard.AbstractPropertiesTable.AbstractPropertiesTableModel;
import be.ac.ua.pats.adss.gui.components.wizard.ResourcePropertiesTable.ResourcePropertiesDataSet;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;
import be.ac.ua.pats.adss.ws.actuators.ChangeResourcePropertyActuatorFactory;
import be.ac.ua.pats.adss.ws.actuators.WsrlDestroyActuatorFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultRowSorter;
import javax.swing.GroupLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.resource.metadata.MetadataDescriptor;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;
import org.w3c.dom.Element;

public class ThirdPage extends WizardPage implements ListSelectionListener, TableModelListener, RowSorterListener {
	
	
	/**
	 * initComponents must run before initializeTables, because initializeTables fires a table
	 * change and a sort event whose handlers click and enable the radio buttons created there.
	 */
	public ThirdPage(Map collectedData) {
		super(getDescription());
		initComponents();
		initializeTables(collectedData);
	}
	
	/**
	 * This method is called from within the constructor to
	 * initialize the dialog.
	 */
    private void initComponents() {
        actuateStrategyRadioButtonGroup = new ButtonGroup();
        chooseActuatingStrategyPanel = new JPanel();
        wsrlActuatingRadioButton = new JRadioButton();
        actuatorClassRadioButton = new JRadioButton();
        disableActuatingRadioButton = new JRadioButton();
        rpScrollPane = new JScrollPane();
        rpActuatingRadioButton = new JRadioButton();
        rpEditorPanel = new JPanel();
        cachedRPValueScrollPane = new JScrollPane();
        cachedRPValueTextArea = new JTextArea();
        newRPValueScrollPane = new JScrollPane();
        newRPValueTextArea = new JTextArea();

        chooseActuatingStrategyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Actuating Strategy", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));

        wsrlActuatingRadioButton.setText("Destroy WS-Resource");
        wsrlActuatingRadioButton.setToolTipText("WS-ResourceLifetime Immediate Destruction");
        wsrlActuatingRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wsrlActuatingRadioButtonActionPerformed(evt);
            }
        });

        actuatorClassRadioButton.setText("Custom Logic");
        actuatorClassRadioButton.setToolTipText("<html>Enter a fully qualified name of a class " +
        		"available in the class path which extends the AbstractActuatorFactory class.<br> " +
        		"An object of this class will be instantiated and supplied with the notification payload to trigger actuation.<br>" +
        		"Use this option if you need to actuate on a service for which the EPR is reported inside the notification.</html>");
        actuatorClassRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                actuatorClassRadioButtonActionPerformed(evt);
            }
        });

        // The disable option starts selected, so a page that receives no input yields a null
        // factory in allowNext.
        disableActuatingRadioButton.setSelected(true);
        disableActuatingRadioButton.setText("Disable Actuation");
        disableActuatingRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                disableActuatingRadioButtonActionPerformed(evt);
            }
        });

        // The scroll pane stays hidden until the property option or the custom-logic option is
        // chosen; those handlers swap its viewport between the property table and the class list.
        rpScrollPane.setVisible(false);

        rpActuatingRadioButton.setText("Change Resource Property Value");
        rpActuatingRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rpActuatingRadioButtonActionPerformed(evt);
            }
        });

        GroupLayout chooseActuatingStrategyPanelLayout = new GroupLayout(chooseActuatingStrategyPanel);
        chooseActuatingStrategyPanel.setLayout(chooseActuatingStrategyPanelLayout);
        chooseActuatingStrategyPanelLayout.setHorizontalGroup(
            chooseActuatingStrategyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(chooseActuatingStrategyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(chooseActuatingStrategyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(wsrlActuatingRadioButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
                    .addGroup(chooseActuatingStrategyPanelLayout.createSequentialGroup()
                        .addComponent(disableActuatingRadioButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 88, GroupLayout.PREFERRED_SIZE))
                    .addGroup(chooseActuatingStrategyPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(GroupLayout.Alignment.LEADING, chooseActuatingStrategyPanelLayout.createSequentialGroup()
                            .addComponent(actuatorClassRadioButton)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 96, GroupLayout.PREFERRED_SIZE))
                        .addComponent(rpActuatingRadioButton)))
                .addGap(0, 0, 0)
                .addComponent(rpScrollPane, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        chooseActuatingStrategyPanelLayout.setVerticalGroup(
            chooseActuatingStrategyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(chooseActuatingStrategyPanelLayout.createSequentialGroup()
                .addGroup(chooseActuatingStrategyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(chooseActuatingStrategyPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(disableActuatingRadioButton)
                        .addGap(18, 18, 18)
                        .addComponent(wsrlActuatingRadioButton)
                        .addGap(18, 18, 18)
                        .addComponent(rpActuatingRadioButton)
                        .addGap(18, 18, 18)
                        .addComponent(actuatorClassRadioButton))
                    .addComponent(rpScrollPane, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // Gives the four radio buttons one common height, so the 18-pixel gaps between them space
        // them evenly.
        chooseActuatingStrategyPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {actuatorClassRadioButton, disableActuatingRadioButton, rpActuatingRadioButton, wsrlActuatingRadioButton});

        // Adding all four buttons to one group means selecting one deselects the others, which the
        // isSelected chain in allowNext depends on.
        actuateStrategyRadioButtonGroup.add(wsrlActuatingRadioButton);
        actuateStrategyRadioButtonGroup.add(actuatorClassRadioButton);
        actuateStrategyRadioButtonGroup.add(disableActuatingRadioButton);
        actuateStrategyRadioButtonGroup.add(rpActuatingRadioButton);

        rpEditorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Resource Property Value Editor", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        // The value editor is made visible only from valueChanged, once a row of a filtered table
        // is selected.
        rpEditorPanel.setVisible(false);

        cachedRPValueTextArea.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        cachedRPValueTextArea.setColumns(20);
        // The cached value area is read-only and is filled by allowNext and valueChanged with the
        // selected property's current XML, while newRPValueTextArea takes the replacement
        // fragment.
        cachedRPValueTextArea.setEditable(false);
        cachedRPValueTextArea.setFont(MiniSOAPMonitor.FONT_PLAIN);
        cachedRPValueTextArea.setRows(5);
        cachedRPValueScrollPane.setViewportView(cachedRPValueTextArea);

        newRPValueTextArea.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        newRPValueTextArea.setColumns(20);
        newRPValueTextArea.setFont(MiniSOAPMonitor.FONT_PLAIN);
        newRPValueTextArea.setRows(5);
        newRPValueScrollPane.setViewportView(newRPValueTextArea);

        GroupLayout rpEditorPanelLayout = new GroupLayout(rpEditorPanel);
        rpEditorPanel.setLayout(rpEditorPanelLayout);
        rpEditorPanelLayout.setHorizontalGroup(
            rpEditorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(rpEditorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cachedRPValueScrollPane, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(newRPValueScrollPane, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
                .addContainerGap())
        );
        rpEditorPanelLayout.setVerticalGroup(
            rpEditorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(rpEditorPanelLayout.createSequentialGroup()
                .addGroup(rpEditorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cachedRPValueScrollPane, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                    .addComponent(newRPValueScrollPane, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(chooseActuatingStrategyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(rpEditorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Forces the strategy panel and the editor panel to the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {chooseActuatingStrategyPanel, rpEditorPanel});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chooseActuatingStrategyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rpEditorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
    
    
    /**
     * Hooks this page up to the resource properties table from the collected
     * wizard data and prepares the list of actuator classes.
     */
    private void initializeTables(Map collectedData) {
    	// Register the table item selection listener
		rwTable = (AbstractPropertiesTable)collectedData.get(WizardMapEntries.Notification.RP_TABLE);
		// Table selection changes drive valueChanged, which fills the cached value and shows the
		// editor.
		rwTable.getSelectionModel().addListSelectionListener(this);
		
		// Register for receiving notification when data model is altered
		AbstractTableModel model = (AbstractTableModel)rwTable.getModel();
		model.addTableModelListener(this);
		// Firing a data change here runs tableChanged once at start, which selects Disable, clears
		// any leftover selection and sets whether Destroy is enabled from the data set.
		model.fireTableDataChanged(); // Initialize it for allowing moving to the next page
		
		// Register to listen to sort / filter events from this table
		RowSorter sorter = rwTable.getRowSorter();
		sorter.addRowSorterListener(this);
		// A synthetic SORTED event runs sorterChanged now, so Change Resource Property is enabled
		// only when the table currently shows at least one row.
		sorterChanged(new RowSorterEvent(sorter, RowSorterEvent.Type.SORTED, null));
		
		// Set up the actuator classes UI component contents
		if (actuatorClassList == null)
			actuatorClassList = new ActuatorClassesList();
		// Custom Logic can be chosen only when at least one actuator class is listed.
		actuatorClassRadioButton.setEnabled(actuatorClassList.getModel().getSize() != 0);
		// Each page has its own list, so its selection listener goes with the page.
		actuatorClassList.addListSelectionListener(this);
    }
    
    
    /**
     * Puts the property table into the shared scroll pane without a horizontal bar; the editor
     * panel is left as it is until a row is selected.
     */
    private void rpActuatingRadioButtonActionPerformed(ActionEvent evt) {
    	rpScrollPane.setViewportView(rwTable);
		rpScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		rpScrollPane.setVisible(true);
    }
    
    
    /**
     * Swaps the class list into the shared scroll pane with horizontal scrolling as needed, and
     * hides the property editor, which belongs only to the property option.
     */
    private void actuatorClassRadioButtonActionPerformed(ActionEvent evt) {
    	rpScrollPane.setViewportView(actuatorClassList);
    	rpScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    	rpScrollPane.setVisible(true);
		rpEditorPanel.setVisible(false);
    }
    
    
    private void wsrlActuatingRadioButtonActionPerformed(ActionEvent evt) {
    	rpScrollPane.setVisible(false);
    	rpEditorPanel.setVisible(false); // May be visible only in case RP is selected for updating
    }
    
    
    /**
     * Same effect as the destroy handler; tableChanged and sorterChanged reach it through doClick
     * when they reset the page.
     */
    private void disableActuatingRadioButtonActionPerformed(ActionEvent evt) {
    	rpScrollPane.setVisible(false);
    	rpEditorPanel.setVisible(false); // May be visible only in case RP is selected for updating
    }
    
    
    /**
     * Get the title of this wizard panel.
     * 
     * @return Text to be used as the wizard panel title.
     */
    public static String getDescription() {
		// Static so the constructor can pass the title to the superclass constructor before any
		// field is set.
		return "Actuating";
	}

    
    /**
     * Validate if the contents of this panel is ready.
     * 
     * When updating an RP is selected, a table row must be selected and a new value
     * entered; when custom logic is selected, an actuator class must be selected.
     */
	@Override
	protected String validateContents(Component component, Object event) {
		
		// A non-null return is the problem text for the page and null means the current choice has
		// all its input; Destroy and Disable need no input, so they fall through to null.
		if (rpActuatingRadioButton.isSelected()) {
			// Ensure that a read-write row is selected in case the respective radio button is selected
			int row = rwTable.getSelectedRow();
			if (row == -1) return "Select a R/W resource property by clicking an entry in the table";
			row = rwTable.convertRowIndexToModel(row);
			
			// Validate the contents of the new value text area
			if (newRPValueTextArea.getText().isEmpty())
				return "Enter an XML fragment to be used when updating the RP value";
		}
		
		if (actuatorClassRadioButton.isSelected()) {
			// Ensure that a custom logic actuator class is selected
			int index = actuatorClassList.getSelectedIndex();
			if (index == -1) return "Select an available AbstractActuator implementation from the table";
		}
		
		return null;
	}
	
	
	/**
	 * Going back clears both text areas, removes any row filter so the table shows every row
	 * again, and turns off row selection; the user is always allowed to go back.
	 */
	@Override
	public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
		
		// Clear all contents if user allows going back from this page
		cachedRPValueTextArea.setText(Utilities.EMPTY_STRING);
		newRPValueTextArea.setText(Utilities.EMPTY_STRING);
		DefaultRowSorter sorter = (DefaultRowSorter)rwTable.getRowSorter();
		sorter.setRowFilter(null);
		rwTable.setRowSelectionAllowed(false);
		cachedRPValueTextArea.setText(Utilities.EMPTY_STRING);
		newRPValueTextArea.setText(Utilities.EMPTY_STRING);

		return WizardPanelNavResult.PROCEED;
	}
	

	
	/**
	 * User accepted the actuation selection -> save the actuator factory to the map and return success.
	 */
	@Override
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		
		// factory stays null for Disable, and that null is still stored under ACTUATOR_FACTORY, so
		// a null entry stands for no actuation.
		AbstractActuatorFactory factory = null;
		
		/* Build the factory for this type of actuation. */
		if (disableActuatingRadioButton.isSelected())
			factory = null;
		else if (wsrlActuatingRadioButton.isSelected())
			factory = new WsrlDestroyActuatorFactory();
		
		else if (rpActuatingRadioButton.isSelected()) { // User wants to update RP value
			
			// Prepare a template object with the target RP QName and new value
			MetadataDescriptor rmd = (MetadataDescriptor)settings.get(WizardMapEntries.RMD_DESCRIPTOR);
			// Converts the selected view row to the model row so the right data set entry is read
			// even when the table is sorted or filtered; for example, view row 0 of a filter that
			// shows only model row 3 reads entry 3. No selection gives -1, which validateContents
			// reports as a problem.
			int row = rwTable.convertRowIndexToModel(rwTable.getSelectedRow());
			ResourcePropertiesDataSet data = (ResourcePropertiesDataSet)
					((AbstractPropertiesTableModel)((AbstractPropertiesTable)getWizardData(WizardMapEntries.Notification.RP_TABLE)).getModel()).getDataSet();
			// Shows the chosen property's current value beside the new one.
			cachedRPValueTextArea.setText(XmlUtils.toString(data.getResourcePropertyValue(row), false));
			QName rp = data.getResourcePropertyQName(row);
			
			// Validate against the RMD
			try {
				// Parses the text area into a DOM document and takes its root element as the new
				// value; malformed XML throws and ends in the catch below.
				Element value = XmlUtils.getDocumentRoot(XmlUtils.createDocument(newRPValueTextArea.getText()));
				// Validation against the RMD is skipped when the settings hold no descriptor;
				// otherwise a value the descriptor rejects keeps the user on the page.
				if(rmd != null && !rmd.isValidValue(rp, value)) {
					setProblem("XML fragment does not match any valid value in RMD.");
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				}
				factory = new ChangeResourcePropertyActuatorFactory(value);
			}
			catch (Exception exception) { // Catch parsing and validation failures
				// The message names only the exception's class, not its detail text.
				setProblem("Invalid XML fragment specified for updating resource property [" 
						+ exception.getClass().getName() + ']');
				return WizardPanelNavResult.REMAIN_ON_PAGE;
			}
		}
		
		else if (actuatorClassRadioButton.isSelected()) { // User wants to use custom actuator
			// The list model holds Class objects, and the selected index is the one
			// validateContents required to be set.
			Class<?> clazz = (Class<?>)actuatorClassList.getModel().getElementAt(actuatorClassList.getSelectedIndex());
			try {
				// newInstance needs an accessible no-argument constructor; an abstract class, a
				// missing constructor or a class that does not extend AbstractActuatorFactory
				// fails here, and the catch keeps the user on the page.
				factory = (AbstractActuatorFactory)clazz.newInstance();
			} catch (Exception exception) {
				setProblem("Failed to instantiate object for selected class '" 
						+ clazz.getName() + "' [" + exception.getClass().getName() + ']');
				return WizardPanelNavResult.REMAIN_ON_PAGE;
			}
		}
		
		else return WizardPanelNavResult.REMAIN_ON_PAGE; // Shouldn't arrive here anyway
    	
    	// Reached only for the four known options; the entry replaces any factory stored on an
    	// earlier pass through this page.
    	settings.put(WizardMapEntries.ACTUATOR_FACTORY, factory);
    	return WizardPanelNavResult.PROCEED;
	}


	/**
	 * Handles changes to the selection of the available RP / implementations
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Only care about the actual list change and not the 'adjusting' events
		if (!event.getValueIsAdjusting()) {
			// Comparing the source with the table's selection model tells table events from class
			// list events, since both report to this listener.
			if (rwTable.getSelectionModel().equals(event.getSource())) {
				// Handle the actual selection, area needs update only if filtered
				int row = rwTable.getSelectedRow();
				if (row != -1) {
					// Only when a row filter is set does a selection fill the cached value and
					// show the editor panel; without a filter, a table selection changes nothing
					// here.
					if (((DefaultRowSorter)rwTable.getRowSorter()).getRowFilter() != null) { // True only if filtered
						row = rwTable.convertRowIndexToModel(row);
						ResourcePropertiesDataSet data = (ResourcePropertiesDataSet)
							((AbstractPropertiesTableModel)((AbstractPropertiesTable)getWizardData(WizardMapEntries.Notification.RP_TABLE)).getModel()).getDataSet();
						cachedRPValueTextArea.setText(XmlUtils.toString(data.getResourcePropertyValue(row), false));
						rpEditorPanel.setVisible(true);
						// userInputReceived lets the page rerun its validation, so the Next state
						// follows the new selection.
						userInputReceived(rwTable, event);
					}
				}
			}
			else if (actuatorClassList.equals(event.getSource()))
				userInputReceived(actuatorClassList, event);
		}
	}
	

	/**
	 * Any model change resets the page: doClick selects Disable and runs its handler, which hides
	 * the scroll pane and editor, and clearing the selection drops any stale row.
	 */
	@Override
	public void tableChanged(TableModelEvent event) {
		// Reset the selections for this page when model data was changed
		disableActuatingRadioButton.doClick();
		rwTable.clearSelection();
		
		AbstractPropertiesTableModel model = (AbstractPropertiesTableModel)rwTable.getModel();
		// Only events from this table's own model update the Destroy option, based on whether the
		// data set reports the WS-ResourceLifetime destroy capability.
		if (model.equals(event.getSource())) {
			// Verify if the WS-Resource is destructible
			wsrlActuatingRadioButton.setEnabled(((ResourcePropertiesDataSet)model.getDataSet()).hasWsrlDestroyCapability());
		}
	}

	
	@Override
	public void sorterChanged(RowSorterEvent event) {
		// React only when the table is being sorted
		if (RowSorterEvent.Type.SORTED.equals(event.getType())) {
			// getRowCount counts view rows after filtering; for example, a filter that matches no
			// property gives 0, which disables the property option and, if that option was chosen,
			// first switches to Disable.
			boolean enable = rwTable.getRowCount() != 0;
			if (rpActuatingRadioButton.isSelected() && !enable)
				// Reset this selection as it will be disabled and uninitialized user will see a blank page 
				disableActuatingRadioButton.doClick(); 
			rpActuatingRadioButton.setEnabled(enable);
			
			// Pass the table to the scroll pane if it already should be shown
			if (rpActuatingRadioButton.isSelected() && ((DefaultRowSorter)event.getSource()).getRowFilter() != null)
				rpScrollPane.setViewportView(rwTable);
		}
	}


	private JRadioButton actuatorClassRadioButton;
    protected JRadioButton rpActuatingRadioButton;
    private JRadioButton disableActuatingRadioButton;
    private ButtonGroup actuateStrategyRadioButtonGroup;
    private JPanel chooseActuatingStrategyPanel;
    protected JRadioButton wsrlActuatingRadioButton;
    private JPanel rpEditorPanel;
    private JScrollPane cachedRPValueScrollPane;
    /**
     * One scroll pane shared by the property table and the class list; only one of them is its
     * view at a time.
     */
    private JScrollPane rpScrollPane;
    private JTextArea cachedRPValueTextArea;
    private JTextArea newRPValueTextArea;
    private JScrollPane newRPValueScrollPane;
    
    /**
     * Taken from the wizard data in initializeTables; every handler after construction reads it
     * without a null check.
     */
    private AbstractPropertiesTable rwTable;
    /**
     * Created in initializeTables; allowNext reads its model elements as Class objects of actuator
     * factories.
     */
    private JList actuatorClassList;
}
