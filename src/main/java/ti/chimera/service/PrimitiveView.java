package ti.chimera.service;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ti.chimera.Service;
import ti.chimera.esf.event.Primitive;

/**
 * The "primitive view" service: shows a primitive's fields in a window of its own.
 */
public class PrimitiveView extends Service {

    public PrimitiveView() {
        super("primitive view");
    }

    /**
     * Opens a window with the text of <code>prim.stringify()</code>.  Call on the event thread.
     */
    public void displayPrimitive(Primitive prim) {
        JTextArea text = new JTextArea(prim.stringify());
        text.setEditable(false);
        text.setFont(new Font("Monospaced", Font.PLAIN, 12));
        text.setCaretPosition(0);
        JFrame frame = new JFrame(prim.getName());
        frame.getContentPane().add(new JScrollPane(text));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(500, 400);
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }
}
