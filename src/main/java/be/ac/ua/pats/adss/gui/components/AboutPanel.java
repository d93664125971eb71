/*
 * Builds a fixed information panel that stacks, in one column, a disclaimer, a bold blue link
 * label, an acknowledgement text and three link labels for the libraries the program uses. The
 * link rows are URLLabel instances built from a display text and an address, while the two text
 * rows are plain JLabels whose HTML text Swing wraps and centres. initComponents, called once from
 * the constructor, creates every label and sets the GroupLayout. Nothing changes after
 * construction.
 */
package be.ac.ua.pats.adss.gui.components;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * The About Panel.
 * <p/>
 * This panel contains a disclaimer, a link to the project page and links to
 * the Apache projects this SOAP Monitor relies on.
 * 
 */
public class AboutPanel extends JPanel {

	private JLabel apacheCopyLabel;

	private JLabel axis2Label;

	private JLabel disclaimerLabel;

	private JLabel museLabel;

	private JLabel patsLinkLabel;

	private JLabel savanLabel;

	/** Creates new form AboutPanel. **/
	public AboutPanel() {
		// All state is created and laid out here, so the panel is complete as soon as the
		// constructor returns.
		initComponents();
	}

	private void initComponents() {
		// This link shows the address itself as its text, unlike the three library links below,
		// which show a project name.
		patsLinkLabel = new URLLabel("http://research-group.example",
				"http://research-group.example/author");
		disclaimerLabel = new JLabel();
		apacheCopyLabel = new JLabel();
		axis2Label = new URLLabel("Apache Axis2",
				"http://axis.apache.org/axis2/java/core/");
		museLabel = new URLLabel("Apache MUSE",
				"https://docs-mirror.example/muse/docs/");
		savanLabel = new URLLabel("Apache Savan",
				"http://axis.apache.org/axis2/java/savan/");

		// Only this link gets the bold font and the blue foreground; the library links keep
		// whatever look they were constructed with.
		patsLinkLabel.setFont(MiniSOAPMonitor.FONT_BOLD);
		patsLinkLabel.setForeground(new Color(0, 51, 204));
		// The html wrapper makes the JLabel render its text as HTML, so br gives fixed line breaks
		// and center centres each line.
		disclaimerLabel
				.setText("<html><center><b>&copy; 2010 Alex Doe.</b><br><br>This software is distributed on an<br>\"as is\" basis, without without warranties or conditions of any<br>kind, either express or implied.</center></html>");
		apacheCopyLabel
				.setText("<html><center>This program leverages portions of open-source software projects which are &copy; Apache Software Foundation.</center></html>");

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// Every label sits in one parallel group with a preferred width of 194 and no upper bound,
		// so each row stretches to the panel width between the container gaps.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																patsLinkLabel,
																GroupLayout.DEFAULT_SIZE,
																194,
																Short.MAX_VALUE)
														.addComponent(
																disclaimerLabel,
																GroupLayout.DEFAULT_SIZE,
																194,
																Short.MAX_VALUE)
														.addComponent(
																axis2Label,
																GroupLayout.DEFAULT_SIZE,
																194,
																Short.MAX_VALUE)
														.addComponent(
																apacheCopyLabel,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																194,
																Short.MAX_VALUE)
														.addComponent(
																museLabel,
																GroupLayout.DEFAULT_SIZE,
																194,
																Short.MAX_VALUE)
														.addComponent(
																savanLabel,
																GroupLayout.DEFAULT_SIZE,
																194,
																Short.MAX_VALUE))
										.addContainerGap()));
		// The rows run vertically in a different order from their creation: disclaimer, project
		// link, an 18-pixel gap, the acknowledgement fixed at 77 high, then each library link
		// fixed at 16 high. The project link is the only row allowed to grow, so it takes up any
		// extra height.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(disclaimerLabel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(patsLinkLabel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGap(18, 18, 18)
										.addComponent(apacheCopyLabel,
												GroupLayout.PREFERRED_SIZE, 77,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(axis2Label,
												GroupLayout.PREFERRED_SIZE, 16,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(museLabel,
												GroupLayout.PREFERRED_SIZE, 16,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(savanLabel,
												GroupLayout.PREFERRED_SIZE, 16,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap()));
	}

}
