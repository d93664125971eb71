/*
 * Builds the wizard step where the user picks a subscription lifetime: indefinite, until a
 * date-time, or for a duration, each with a text field that can be edited only while its radio
 * button is selected. It also shows a WS-RL destruction checkbox, but only when the chosen
 * publish/subscribe spec is WS-BaseNotification. The constructor reads the spec and the
 * WSRL_DESTROY_ENABLED flag from the data collected by earlier steps. The radio handlers clear and
 * lock the fields of the choices not selected, so at finish only the chosen field can hold text.
 * allowFinish stores the checkbox result, checks the chosen value with XsdUtils, stores LT_TYPE
 * (WS-N only) and LT_VALUE, and keeps the user on the page with a problem message when the check
 * fails.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.Utilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.muse.util.xml.XsdUtils;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * The last page of the wizard panel.
 *
 */
public class FourthPage extends WizardPage
{

    /**
     * Makes the three lifetime radio buttons mutually exclusive; allowFinish proceeds only when
     * Utilities.isRadioButtonSelected reports a selection in this group.
     */
    private ButtonGroup lifetimeButtonGroup;

    /**
     * Selected at construction, so the default lifetime has no termination and allowFinish stores
     * a null LT_VALUE.
     */
    private JRadioButton indefiniteRadioButton;

    private JRadioButton dateTimeRadioButton;

    private JRadioButton durationRadioButton;

    /**
     * Read-only until dateTimeRadioButton is chosen; at finish its text is parsed as an
     * xsd:dateTime and must lie in the future.
     */
    private JTextField dateTimeTextField;

    private JLabel dateTimeLabel;

    private JLabel durationFormatLabel;

    /**
     * Read-only until durationRadioButton is chosen; at finish only the syntax of its text is
     * checked as an xsd:duration.
     */
    private JTextField durationTextField;

    /**
     * Enabled only when its panel is visible and an earlier step set WSRL_DESTROY_ENABLED;
     * allowFinish records it as selected only if it is both enabled and ticked.
     */
    private JCheckBox wsrlDestructionCheckBox;

    private JPanel lifetimePanel;

    /**
     * Visible only for the WS-BaseNotification spec; the constructor uses this visibility to
     * decide whether the checkbox can be enabled.
     */
    private JPanel wsrlDestructionPanel;

    /**
     * collectedData holds the values of earlier wizard steps. Because of the short-circuit,
     * WSRL_DESTROY_ENABLED is read and cast to Boolean only when the spec is WS-BaseNotification,
     * and in that case it must be present.
     */
    public FourthPage(Map collectedData)
    {
        // getDescription is static, so it can supply the step title to the superclass before the
        // instance exists.
        super(getDescription());

        // Must run before the visibility and enablement calls below, because wsrlDestructionPanel
        // and wsrlDestructionCheckBox stay null until initComponents creates them.
        this.initComponents();

        // only show the WS-RL destruction options for the WS-BaseNotification specification.
        this.wsrlDestructionPanel.setVisible("http://docs.oasis-open.org/wsn/b-2".equals(
                collectedData.get(WizardMapEntries.PUBLISH_SUBSCRIBE_SPEC)));

        // Finally, enable/disable WS-RL termination listener subscription.
        this.wsrlDestructionCheckBox.setEnabled(this.wsrlDestructionPanel.isVisible() &&
                (Boolean)collectedData.get(WizardMapEntries.Notification.WSRL_DESTROY_ENABLED));
    }

    /**
     * Creates every widget, wires each radio button to its handler, and lays out two titled panels
     * with GroupLayout: the lifetime choices on top and the WS-RL options below.
     */
    private void initComponents()
    {
        this.lifetimeButtonGroup = new ButtonGroup();
        this.lifetimePanel = new JPanel();
        this.indefiniteRadioButton = new JRadioButton();
        this.dateTimeRadioButton = new JRadioButton();
        this.durationRadioButton = new JRadioButton();
        this.dateTimeTextField = new JTextField();
        this.dateTimeLabel = new JLabel();
        this.durationTextField = new JTextField();
        this.durationFormatLabel = new JLabel();
        this.wsrlDestructionPanel = new JPanel();
        this.wsrlDestructionCheckBox = new JCheckBox();

        this.lifetimePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Subscription Keep-Alive Strategies", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        // The default selection is indefinite, which matches both text fields starting out
        // non-editable below.
        this.indefiniteRadioButton.setSelected(true);
        this.indefiniteRadioButton.setText("Indefinite");
        this.indefiniteRadioButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                indefiniteRadioButtonActionPerformed(evt);
            }
        });

        this.dateTimeRadioButton.setText("Until point in time");
        this.dateTimeRadioButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                dateTimeRadioButtonActionPerformed(evt);
            }
        });

        this.durationRadioButton.setText("For specific duration");
        this.durationRadioButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                durationRadioButtonActionPerformed(evt);
            }
        });

        this.dateTimeTextField.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        // Stays locked until dateTimeRadioButtonActionPerformed unlocks it; the other two handlers
        // lock it again and clear its text.
        this.dateTimeTextField.setEditable(false);

        // Shows the pattern the user is expected to type; allowFinish checks the entry with
        // XsdUtils.getLocalTime.
        this.dateTimeLabel.setText("Format: yyyy-MM-ddTHH:mm:ss");

        this.durationTextField.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        this.durationTextField.setEditable(false);

        // The tooltip spells out the xsd:duration pattern; allowFinish checks the entry with
        // XsdUtils.getDuration.
        this.durationFormatLabel.setText("Format: PnYnMnDTnHnMnS");
        this.durationFormatLabel.setToolTipText("Where n represents an integer, except for seconds, supporting a precision of 3 decimal digits (xsd:duration).");

        GroupLayout lifetimePanelLayout = new GroupLayout(this.lifetimePanel);
        this.lifetimePanel.setLayout(lifetimePanelLayout);
        // Horizontally, the radio buttons share the first column, and the fields and format labels
        // share a second column 37 pixels to the right. That second group is not resizable, so its
        // labels stretch only to the width of that column.
        lifetimePanelLayout.setHorizontalGroup(
            lifetimePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(lifetimePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(lifetimePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.durationRadioButton)
                    .addComponent(this.dateTimeRadioButton)
                    .addComponent(this.indefiniteRadioButton))
                .addGap(37, 37, 37)
                .addGroup(lifetimePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(this.durationFormatLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(this.dateTimeTextField, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.dateTimeLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(this.durationTextField, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Linking gives both fields the same width, the larger of the two preferred widths (136
        // rather than 135), so they line up.
        lifetimePanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {this.dateTimeTextField, this.durationTextField});

        // Linking the two format labels keeps them the same width as well, whichever text is
        // longer.
        lifetimePanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {this.dateTimeLabel, this.durationFormatLabel});

        // Vertically, each radio button sits on the same baseline as its field, with the format
        // label under it. Fixed gaps of 50 and 32 pixels separate the three choices.
        lifetimePanelLayout.setVerticalGroup(
            lifetimePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(lifetimePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.indefiniteRadioButton)
                .addGap(50, 50, 50)
                .addGroup(lifetimePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.dateTimeRadioButton)
                    .addComponent(this.dateTimeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(this.dateTimeLabel)
                .addGap(32, 32, 32)
                .addGroup(lifetimePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.durationRadioButton)
                    .addComponent(this.durationTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(this.durationFormatLabel)
                .addContainerGap(19, Short.MAX_VALUE))
        );

        lifetimePanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {this.dateTimeTextField, this.durationTextField});

        lifetimePanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {this.dateTimeLabel, this.durationFormatLabel});

        // The buttons are added only after their layout is set up; without the group, several
        // lifetime choices could be selected at the same time.
        this.lifetimeButtonGroup.add(this.indefiniteRadioButton);
        this.lifetimeButtonGroup.add(this.dateTimeRadioButton);
        this.lifetimeButtonGroup.add(this.durationRadioButton);

        // Everything in this panel is hidden by the constructor unless the spec is
        // WS-BaseNotification.
        this.wsrlDestructionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Subscription WS-Resource Options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        this.wsrlDestructionCheckBox.setText("Receive subscription WSRL termination notifications");
        this.wsrlDestructionCheckBox.setToolTipText("<html>When the WS-N subscription WS-Resource is destroyed, either by the producer or implicitly<br>by the subscriber, a final destruction notification will be issued to relay the termination<br>of the subscription.  It can be compared with the WS-E SubscriptionEnd, though the latter is<br>implicitly assumed to be a best-effort service.<br>This feature is highly application-specific for Apache MUSE, which does not support WSRL<br>destruction events.  This implementation uses MUWS Advertisement to be notified of WS-N<br>subscription termination.  Behavior is undefined when subscription persistence is enabled.</html>");
        this.wsrlDestructionCheckBox.setContentAreaFilled(false);

        GroupLayout wsrlDestructionPanelLayout = new GroupLayout(this.wsrlDestructionPanel);
        this.wsrlDestructionPanel.setLayout(wsrlDestructionPanelLayout);
        wsrlDestructionPanelLayout.setHorizontalGroup(
            wsrlDestructionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(wsrlDestructionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.wsrlDestructionCheckBox)
                .addContainerGap(52, Short.MAX_VALUE))
        );

        wsrlDestructionPanelLayout.setVerticalGroup(
            wsrlDestructionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(wsrlDestructionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.wsrlDestructionCheckBox)
                .addContainerGap(17, Short.MAX_VALUE))
        );

        // The outer layout stacks lifetimePanel above wsrlDestructionPanel, and both stretch to
        // the wider one. When the lower panel is hidden, GroupLayout by default gives it no space.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(this.wsrlDestructionPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(this.lifetimePanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.lifetimePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.wsrlDestructionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Clears and locks both fields so that no text from an earlier choice stays on screen.
     * allowFinish does not read either field in this case.
     */
    private void indefiniteRadioButtonActionPerformed(ActionEvent evt)
    {
        this.dateTimeTextField.setText(Utilities.EMPTY_STRING);
        this.dateTimeTextField.setEditable(false);

        this.durationTextField.setText(Utilities.EMPTY_STRING);
        this.durationTextField.setEditable(false);
    }

    /**
     * Unlocks only the date-time field and keeps its text. The duration field is cleared and
     * locked so its old value cannot be mistaken for the active one.
     */
    private void dateTimeRadioButtonActionPerformed(ActionEvent evt)
    {
        this.dateTimeTextField.setEditable(true);

        this.durationTextField.setText(Utilities.EMPTY_STRING);
        this.durationTextField.setEditable(false);
    }

    /**
     * The mirror of the date-time handler: it unlocks the duration field, and clears and locks the
     * date-time field.
     */
    private void durationRadioButtonActionPerformed(ActionEvent evt)
    {
        this.durationTextField.setEditable(true);

        this.dateTimeTextField.setText(Utilities.EMPTY_STRING);
        this.dateTimeTextField.setEditable(false);
    }

    /**
     * The description of this wizard step.
     *
     * @return  The description of this wizard step
     */
    public static String getDescription()
    {
        return "Subscription Lifetime";
    }

    /**
     * Additional validation.
     *
     * @param stepName  The wizard step name.
     * @param settings  All the collected data up until the current wizard step.
     * @param wizard    The wizard panel object.
     *
     * @return          The navigation result.
     */
    public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard)
    {
        // Set the WS-RL termination listener result.
        this.putWizardData(WizardMapEntries.Notification.WSRL_DESTROY_SELECTED, this.wsrlDestructionCheckBox.isEnabled() && this.wsrlDestructionCheckBox.isSelected());

        // WSRL_DESTROY_SELECTED has already been written above, even if the page then remains, and
        // every call overwrites it. With no lifetime selection, the method stays on the page
        // without setting a problem message.
        if (Utilities.isRadioButtonSelected(this.lifetimeButtonGroup))
        {
            // Stays null for the indefinite choice, and that null is what gets stored as LT_VALUE.
            String termination = null;
            // Read from the settings passed in at finish; LT_TYPE is written only when this is
            // true, so for other specs it is left as earlier steps set it.
            boolean wsn = "http://docs.oasis-open.org/wsn/b-2".equals(settings.get(WizardMapEntries.PUBLISH_SUBSCRIBE_SPEC));

            if (!this.indefiniteRadioButton.isSelected())
            {
                if (this.dateTimeRadioButton.isSelected())
                {
                    try
                    {
                        // The entered time is checked against the local clock.
                        // The lifetime type is only stored for WS-N.
                        termination = this.dateTimeTextField.getText();

                        // Throws ParseException on bad syntax, which the catch below turns into a
                        // problem message.
                        Date date = XsdUtils.getLocalTime(termination);

                        // For example, an entry one minute before the current local time fails
                        // here and keeps the user on the page.
                        if (date.before(new Date()))
                        {
                            this.setProblem("The entered xsd:dateTime should be in future");
                            return WizardPanelNavResult.REMAIN_ON_PAGE;
                        }
                        else
                        {
                            if (wsn)
                            {
                                this.putWizardData(WizardMapEntries.LT_TYPE, WizardMapEntries.LT_TYPE_DATETIME);
                            }
                        }
                    }
                    catch (ParseException exception)
                    {
                        // The stack trace goes to standard error, while the user sees only the
                        // problem message.
                        exception.printStackTrace();
                        this.setProblem("The entered xsd:dateTime does not comply to the required syntax");
                        return WizardPanelNavResult.REMAIN_ON_PAGE;
                    }
                }
                else
                {
                    try
                    {
                        // Only the syntax of the duration is validated here.
                        // The lifetime type is only stored for WS-N.
                        termination = this.durationTextField.getText();

                        // The returned value is discarded; the call is made only so that bad
                        // syntax raises IllegalArgumentException.
                        XsdUtils.getDuration(termination);
                    }
                    catch (IllegalArgumentException exception)
                    {
                        exception.printStackTrace();
                        this.setProblem("The entered xsd:duration does not comply to the required syntax");
                        return WizardPanelNavResult.REMAIN_ON_PAGE;
                    }

                    // Reached only after the syntax check passes; the duration is turned into a
                    // termination time later, in NotificationResultProducer.
                    if (wsn)
                    {
                        this.putWizardData(WizardMapEntries.LT_TYPE, WizardMapEntries.LT_TYPE_DURATION);
                    }
                }
            }

            // Stored for every valid choice; null means indefinite, and NotificationResultProducer
            // then passes no termination time.
            this.putWizardData(WizardMapEntries.LT_VALUE, termination);
            
            return WizardPanelNavResult.PROCEED;
        }

        return WizardPanelNavResult.REMAIN_ON_PAGE;
    }
}
