/*
 * A list of actuator factory classes drawn from one static registry that every list instance reads
 * through its model. registerActuatorClass adds only AbstractActuatorFactory subtypes and skips
 * duplicates, keeping insertion order. The renderer shows each class's short name, and hovering
 * sets the tooltip to the fully qualified name.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class ActuatorClassesList extends JList {

    public ActuatorClassesList() {
        super(new ActuatorClassesListModel());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Cells fill a column top to bottom, then wrap into the next column.
        setLayoutOrientation(JList.VERTICAL_WRAP);
        setCellRenderer(new ActuatorClassesListCellRenderer());
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                ListModel model = getModel();
                // locationToIndex gives -1 for an empty list and otherwise the nearest cell, so
                // the tooltip follows the closest class even past the last cell.
                int index = locationToIndex(e.getPoint());
                if (index > -1) {
                    Class clazz = (Class) model.getElementAt(index);
                    setToolTipText(clazz.getName());
                }
            }
        });
    }

    protected final static class ActuatorClassesListModel extends AbstractListModel {

        public int getSize() {
            return actuators.size();
        }

        public Object getElementAt(int index) {
            return actuators.get(index);
        }
    }

    protected final static class ActuatorClassesListCellRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Class clazz = (Class) list.getModel().getElementAt(index);
            String name = clazz.getName();
            // Example: a.b.Outer$Inner becomes Outer.Inner. A class with no package keeps its full
            // name, including any dollar sign.
            if (name.lastIndexOf('.') > 0) {
                name = name.substring(name.lastIndexOf('.') + 1);
                name = name.replace('$', '.');
            }
            setText(name);
            return this;
        }
    }
    /**
     * Static, so every list and model shares it for the life of the process.
     */
    private static List<Class<?>> actuators = new ArrayList<Class<?>>();

    /**
     * Classes that are not AbstractActuatorFactory subtypes, and classes already present (by
     * equals), are ignored without notice.
     */
    public static void registerActuatorClass(Class<?> clazz) {
        if (AbstractActuatorFactory.class.isAssignableFrom(clazz)
                && !actuators.contains(clazz)) {
            actuators.add(clazz);
        }
    }
}
