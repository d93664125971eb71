/*
 * Collects a WS-A action URI and a colour for a new colour mapping; a caller shows the dialog and,
 * once it is hidden, reads getWsaAction and getColor. OK hides the dialog in only two cases: when
 * the chosen colour is white, which first resets both fields, and when the text passes
 * Utilities.isValidURI; otherwise it shows a warning and stays open. Cancel and closing from the
 * title bar both reset the fields to empty text and white before the dialog goes away. Because
 * white is checked first, a white choice always discards whatever action was typed.
 */
package be.ac.ua.pats.adss.gui.components;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Allows the user to add to this table a new colour mapping.
 * 
 */
public class ChangeColourSettingsDialog extends JDialog {

	private JLabel actionLabel;

	private JPanel actionPanel;

	private JButton cancelButton;

	private JColorChooser colorChooser;

	private JButton okButton;

	private JTextField valueTextField;

	/** Creates new form ChangeColourSettingsDialog **/
	public ChangeColourSettingsDialog(Frame parent, boolean modal) {
		// With modal set to true, setVisible(true) blocks the caller until one of the handlers
		// below hides the dialog.
		super(parent, modal);
		initComponents();
		// Starts in the same state that Cancel leaves behind: an empty field and a white colour.
		resetValues();
	}

	private void initComponents() {
		colorChooser = new JColorChooser();
		okButton = new JButton();
		cancelButton = new JButton();
		actionPanel = new JPanel();
		actionLabel = new JLabel();
		valueTextField = new JTextField();

		// Closing through the title bar disposes the dialog and resets the fields, as Cancel does.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				resetValues();
			}
		});
		setTitle("New Colour Mapping...");
		setIconImage(null);
		setResizable(false);

		colorChooser.setFont(MiniSOAPMonitor.FONT_PLAIN);
		colorChooser.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Pick a color:",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));

		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		actionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Enter a valid WS-A action URI:",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));

		actionLabel.setText("WS-A Action:");

		valueTextField.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
		// Fires when Enter is pressed in the field. OK runs the same URI check.
		valueTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				valueTextFieldActionPerformed(evt);
			}
		});

		GroupLayout actionPanelLayout = new GroupLayout(actionPanel);
		actionPanel.setLayout(actionPanelLayout);
		// The field is fixed at 315 wide and the gap before it is at least 18 and can grow, which
		// keeps the field against the right edge.
		actionPanelLayout
				.setHorizontalGroup(actionPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								actionPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(actionLabel)
										.addGap(18, 18, Short.MAX_VALUE)
										.addComponent(valueTextField,
												GroupLayout.PREFERRED_SIZE,
												315, GroupLayout.PREFERRED_SIZE)
										.addContainerGap()));
		actionPanelLayout
				.setVerticalGroup(actionPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								actionPanelLayout
										.createSequentialGroup()
										.addGroup(
												actionPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE,
																false)
														.addComponent(
																actionLabel,
																GroupLayout.PREFERRED_SIZE,
																25,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																valueTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		// The label and the field share one height of at least the label's 25.
		actionPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { actionLabel,
				valueTextField });

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The buttons sit after a fixed 161-pixel left gap, while the action panel and the chooser
		// share the width below them.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout.createSequentialGroup()
										.addGap(161, 161, 161)
										.addComponent(okButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton)
										.addContainerGap())
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																actionPanel,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																colorChooser,
																GroupLayout.PREFERRED_SIZE,
																429,
																Short.MAX_VALUE))
										.addGap(10, 10, 10)));
		// The chooser is held at 245 high, and the final container gap can grow, so any extra
		// height ends up under the buttons.
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(actionPanel,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(colorChooser,
										GroupLayout.PREFERRED_SIZE, 245,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout
												.createParallelGroup(
														GroupLayout.Alignment.CENTER)
												.addComponent(cancelButton)
												.addComponent(okButton))
								.addContainerGap(GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));
		layout.linkSize(SwingConstants.VERTICAL, new Component[] { cancelButton, okButton });

		pack();
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// Color.equals compares the full RGB value including alpha, so only opaque 255,255,255
		// matches. For example, 255,255,254 falls through to the URI check.
		if (Color.WHITE.equals(colorChooser.getColor())) {
			// when a user takes a white background, set all values of the
			// dialog to default settings
			resetValues();
		} else if (!Utilities.isValidURI(valueTextField.getText())) {
			// An invalid action is only warned about, and the dialog stays open.
			valueTextFieldActionPerformed(evt);
			return;
		}
		// Reached after the white reset or with a valid URI; hiding the dialog hands control back
		// to a modal caller.
		this.setVisible(false);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		// Resets before hiding, so the getters return empty text and white after a cancel.
		resetValues();
		setVisible(false);
	}

	private void valueTextFieldActionPerformed(ActionEvent evt) {
		// Only warns. The text is left as typed and the dialog stays open, so pressing Enter never
		// closes it.
		if (!Utilities.isValidURI(valueTextField.getText())) {
			JOptionPane.showMessageDialog(this,
					"You entered an invalid WS-A Action URI",
					"Validation Error", JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Sets all components of this dialog to empty and default values. **/
	public void resetValues() {
		valueTextField.setText(Utilities.EMPTY_STRING);
		// White is also the value OK treats as a discard, so pressing OK without picking a colour
		// resets the fields and closes the dialog.
		colorChooser.setColor(Color.WHITE);
	}

	/** Returns the new color chosen by the user. **/
	public Color getColor() {
		// Reads the chooser directly, so the result follows the current selection, including the
		// white set by a reset.
		return colorChooser.getColor();
	}

	/** Returns the new WS-A action assigned by the user. **/
	public String getWsaAction() {
		// Returns the raw text with no trimming; its URI validity is checked only on the OK and
		// Enter paths.
		return valueTextField.getText();
	}

}
