package ti.chimera.pref;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ti.chimera.Registry;
import ti.chimera.registry.Node;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.RegistryException;

/**
 * A window that shows every node under a registry path with its comment, each edited by the
 * control its contract calls for: a check box for a <code>Boolean</code>, a combo box with the
 * names of a {@link ChoiceNodeContract}, and a text field for a number (which keeps the number
 * class of the current value) or a string.  A value is stored as soon as it is chosen, or when
 * the text field is left; a value the node refuses is refused with a message and not stored.
 */
public class PreferencesEditor extends JDialog {

    private Registry registry;
    private JPanel panel = new JPanel(new GridBagLayout());
    private int row = 0;

    /**
     * @param owner the window the editor belongs to, or <code>null</code>
     * @param registry the registry the nodes are in
     * @param path the directory whose nodes are shown
     */
    public PreferencesEditor(Frame owner, Registry registry, String path) {
        super(owner, "Preferences: " + path, false);
        this.registry = registry;
        try {
            addDirectory(path.endsWith("/") ? path : path + "/", "");
        } catch (RegistryException e) {
            addRow(new JLabel(e.getMessage()), null, null);
        }
        if (row == 0)
            addRow(new JLabel("nothing is set under " + path), null, null);
        // pushes the rows to the top
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.weighty = 1;
        panel.add(new JPanel(), c);

        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(560, 480);
        setLocationRelativeTo(owner);
    }

    // adds the nodes of a directory and its subdirectories; prefix is the path shown for them
    private void addDirectory(String dir, String prefix) throws RegistryException {
        String[] names = registry.list(dir);
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith("/")) {
                addDirectory(dir + names[i], prefix + names[i]);
            } else {
                Node node = registry.resolve(dir + names[i]);
                addRow(new JLabel(prefix + names[i]), createControl(node),
                    new JLabel("<html>" + node.getComment() + "</html>"));
            }
        }
    }

    private void addRow(JComponent name, JComponent control, JComponent comment) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 6, 0, 6);
        panel.add(name, c);
        if (control != null) {
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(control, c);
        }
        row++;
        if (comment != null) {
            comment.setForeground(Color.GRAY);
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = row++;
            c.gridwidth = 2;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 18, 4, 6);
            panel.add(comment, c);
        }
    }

    /**
     * Returns the control that edits the node's value.
     */
    private JComponent createControl(final Node node) {
        NodeContract contract = node.getContract();
        Object value = node.getValue();
        if (contract instanceof ChoiceNodeContract) {
            final ChoiceNodeContract choice = (ChoiceNodeContract) contract;
            final JComboBox box = new JComboBox(choice.getNames());
            box.setSelectedIndex(choice.indexOf(value));
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (box.getSelectedIndex() >= 0)
                        refuse(store(node, choice.getValues()[box.getSelectedIndex()]));
                }
            });
            return box;
        }
        if (value instanceof Boolean || contract == NodeContract.BOOLEAN_CONTRACT) {
            final JCheckBox box = new JCheckBox();
            box.setSelected(Boolean.TRUE.equals(value));
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String refused = store(node, Boolean.valueOf(box.isSelected()));
                    if (refused != null)
                        box.setSelected(!box.isSelected());
                    refuse(refused);
                }
            });
            return box;
        }
        if (value instanceof Number || value instanceof String
            || contract == NodeContract.NUMBER_CONTRACT || contract == NodeContract.STRING_CONTRACT) {
            final JTextField field = new JTextField(String.valueOf(value));
            final boolean number = value instanceof Number || contract == NodeContract.NUMBER_CONTRACT;
            final ActionListener apply = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object current = node.getValue();
                    String text = field.getText();
                    if (text.equals(String.valueOf(current)))
                        return;
                    String refused;
                    try {
                        refused = store(node, number ? parseNumber(text.trim(), current) : text);
                    } catch (NumberFormatException ex) {
                        refused = "\"" + text + "\" is not a number";
                    }
                    // the text is put back before the message, so the focus leaving the field
                    // for the message does not refuse it again
                    if (refused != null)
                        field.setText(String.valueOf(current));
                    refuse(refused);
                }
            };
            field.addActionListener(apply);
            field.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    apply.actionPerformed(null);
                }
            });
            return field;
        }
        return new JLabel(String.valueOf(value));
    }

    /**
     * Parses a number as an Integer if the current value is one, else as a Double.
     */
    private static Number parseNumber(String text, Object current) {
        if (current instanceof Integer)
            return Integer.valueOf(text);
        return Double.valueOf(text);
    }

    // sets the value; returns why it was refused, or null if it was stored
    private static String store(Node node, Object value) {
        try {
            node.setValue(value);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    // tells the user why a value was refused (nothing if msg is null)
    private void refuse(String msg) {
        if (msg != null)
            JOptionPane.showMessageDialog(this, msg, "Value refused", JOptionPane.ERROR_MESSAGE);
    }
}
