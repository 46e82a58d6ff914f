package ti.chimera;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ti.chimera.esf.event.EventSeries;
import ti.chimera.esf.event.Primitive;
import ti.chimera.service.PrimitiveView;
import ti.swing.series.SeriesViewComponent;
import ti.th.prim.LOG_MESSAGE_IND;

class MainTest {

    /** A Main whose shutdown only adds its status and thread to <code>shutdowns</code>. */
    static Main main(List<Object> shutdowns) {
        System.setProperty("prefs.file", "main-test.prefs");
        return new Main() {
            protected void shutdown(int status) {
                shutdowns.add(status);
                shutdowns.add(Thread.currentThread());
            }
        };
    }

    @Test
    void fatalErrorShutsDownOnceWithStatus1OnAThreadOfItsOwn() throws Exception {
        List<Object> shutdowns = new Vector<>();
        Main main = main(shutdowns);
        main.fatalError("first");
        main.fatalError("during the shutdown");
        for (int i = 0; i < 50 && shutdowns.isEmpty(); i++)
            Thread.sleep(100);
        Thread.sleep(200);
        assertEquals(2, shutdowns.size());
        assertEquals(1, shutdowns.get(0));
        assertNotSame(Thread.currentThread(), shutdowns.get(1));
    }

    /** The view's panel painted into an image. */
    static BufferedImage paint(SeriesViewComponent view) {
        Component panel = view.getComponent(0);
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        panel.paint(g);
        return image;
    }

    @Test
    void ladderArrowsOpenTheirOwnRowLogRowsAreLightAndAMissingRecordingIsRefused() throws Exception {
        File file = new File("main-test.pds");
        file.delete();
        EventSeries recording = new EventSeries(file.getPath());
        for (int i = 0; i < 3; i++) {
            LOG_MESSAGE_IND prim = new LOG_MESSAGE_IND(5, new int[9]);
            prim.putSequenceNumber(i);
            recording.addElement(prim);
        }
        List<Object> opened = new Vector<>();
        Main main = main(new Vector<>());
        main.getRegistry().registerService(new PrimitiveView() {
            public void displayPrimitive(Primitive prim) {
                opened.add(prim.getSequenceNumber());
            }
        });
        List<SeriesViewComponent> views = new Vector<>(); // Log, then Ladder, as openWindow adds them
        AWTEventListener added = e -> {
            if (e.getSource() instanceof SeriesViewComponent && !views.contains(e.getSource()))
                views.add((SeriesViewComponent) e.getSource());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(added, AWTEvent.HIERARCHY_EVENT_MASK);
        SwingUtilities.invokeAndWait(() -> {
            assertThrows(HeadlessException.class, () -> main.openWindow(new String[] {file.getPath()}));
            for (SeriesViewComponent view : views) {
                view.setSize(600, 200);
                view.doLayout();
            }
        });
        Toolkit.getDefaultToolkit().removeAWTEventListener(added);
        for (int i = 0; i < 100 && views.stream().anyMatch(v -> v.getElementRef(new Point(0, 75)) == null); i++)
            Thread.sleep(100); // until both views show the three rows: they take them on a timer

        SwingUtilities.invokeAndWait(() -> {
            // within a primitive row's first cell, left of its text
            assertEquals(Color.white, new Color(paint(views.get(0)).getRGB(3, 12)));
            // the middle of the first row's arrow head, in the column of the topmost red
            BufferedImage ladder = paint(views.get(1));
            int red = Color.red.getRGB(), x = 0, y = 0;
            while (ladder.getRGB(x, y) != red)
                if (++x == ladder.getWidth()) { x = 0; y++; }
            int bottom = y;
            while (ladder.getRGB(x, bottom + 1) == red)
                bottom++;
            Component panel = views.get(1).getComponent(0);
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, (y + bottom) / 2, 1, false));
        });
        assertEquals(List.of(0), opened);
        views.forEach(SeriesViewComponent::dispose);

        File missing = new File("missing.pds");
        missing.delete();
        List<Object> shutdowns = new Vector<>();
        assertThrows(HeadlessException.class, () -> main(shutdowns).openWindow(new String[] {missing.getPath()}));
        for (int i = 0; i < 50 && shutdowns.isEmpty(); i++)
            Thread.sleep(100);
        assertFalse(missing.exists());
        assertEquals(1, shutdowns.get(0));
    }
}
