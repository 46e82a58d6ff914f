/*
 * Tests drive a Main whose shutdown is overridden to record its status and calling thread in a
 * shared list, so fatal errors can be checked without ending the run. The helpers build a
 * recording file of log primitives and paint a view's first child into an image. The window test
 * expects openWindow to throw HeadlessException in this headless run, and it collects the views
 * made along the way through AWT hierarchy events. It then probes pixel colours, cursor shapes and
 * clicks on those views. The last test checks that a view moved to another index follows only the
 * new index.
 */
package ti.chimera;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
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
import ti.chimera.esf.event.ObservableEvent;
import ti.chimera.esf.event.Primitive;
import ti.chimera.service.PrimitiveView;
import ti.swing.series.SeriesViewComponent;
import ti.th.prim.LOG_MESSAGE_IND;

class MainTest {

    /** A Main whose shutdown only adds its status and thread to <code>shutdowns</code>. */
    static Main main(List<Object> shutdowns) {
        // The prefs.file property is pointed at a test-local name before the Main is created.
        System.setProperty("prefs.file", "main-test.prefs");
        return new Main() {
            // Each call adds two entries, the status and then the thread, so a list of size 2
            // means exactly one shutdown.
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
        // Polls for up to 5 s, in 50 steps of 100 ms, for the first shutdown.
        for (int i = 0; i < 50 && shutdowns.isEmpty(); i++)
            Thread.sleep(100);
        // The extra 200 ms gives a second, late shutdown time to appear before the entries are
        // counted.
        Thread.sleep(200);
        assertEquals(2, shutdowns.size());
        assertEquals(1, shutdowns.get(0));
        assertNotSame(Thread.currentThread(), shutdowns.get(1));
    }

    /** The view's panel painted into an image. */
    static BufferedImage paint(SeriesViewComponent view) {
        // The panel takes its size from the earlier setSize and doLayout calls; with width or
        // height 0, the BufferedImage constructor would throw.
        Component panel = view.getComponent(0);
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // The clip covers the whole image, so paint code that reads the clip bounds draws the full
        // panel.
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        panel.paint(g);
        return image;
    }

    /** A fresh recording of n primitives, numbered from 0. */
    static EventSeries recording(File file, int n) throws Exception {
        // Deleting first makes the EventSeries start empty instead of reopening old records.
        file.delete();
        EventSeries recording = new EventSeries(file.getPath());
        for (int i = 0; i < n; i++) {
            // Nine data ints hold the 5 time-stamp ints, the 3 sequence-number ints and 1 logged
            // byte, as PrimitiveBuilderTest splits them.
            LOG_MESSAGE_IND prim = new LOG_MESSAGE_IND(5, new int[9]);
            prim.putSequenceNumber(i);
            recording.addElement(prim);
        }
        return recording;
    }

    @Test
    void ladderArrowsOpenTheirOwnRowLogRowsAreLightAndAMissingRecordingIsRefused() throws Exception {
        File file = new File("main-test.pds");
        // Three primitives plus one observable event give the four rows the views must show.
        recording(file, 3).addElement(new ObservableEvent(4, 30L, 3, "temp", "21.5"));
        List<Object> opened = new Vector<>();
        Main main = main(new Vector<>());
        // A click on a ladder arrow must reach this service, which records the sequence number of
        // each primitive it is asked to display.
        main.getRegistry().registerService(new PrimitiveView() {
            public void displayPrimitive(Primitive prim) {
                opened.add(prim.getSequenceNumber());
            }
        });
        List<SeriesViewComponent> views = new Vector<>(); // Log, then Ladder, as openWindow adds them
        // Hierarchy events fire more than once per component, so each view is added only the first
        // time it is seen.
        AWTEventListener added = e -> {
            if (e.getSource() instanceof SeriesViewComponent && !views.contains(e.getSource()))
                views.add((SeriesViewComponent) e.getSource());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(added, AWTEvent.HIERARCHY_EVENT_MASK);
        // Runs on the event thread. openWindow fails late in a headless run, after the views
        // exist; each view is then given a size so it can be painted.
        SwingUtilities.invokeAndWait(() -> {
            assertThrows(HeadlessException.class, () -> main.openWindow(new String[] {file.getPath()}));
            for (SeriesViewComponent view : views) {
                view.setSize(600, 200);
                view.doLayout();
            }
        });
        // Removed here so components made later are not collected.
        Toolkit.getDefaultToolkit().removeAWTEventListener(added);
        // getElementRef at y = 100 stays null until rows reach that far; the loop waits up to 100
        // × 100 ms.
        for (int i = 0; i < 100 && views.stream().anyMatch(v -> v.getElementRef(new Point(0, 100)) == null); i++)
            Thread.sleep(100); // until both views show the four rows: they take them on a timer

        SwingUtilities.invokeAndWait(() -> {
            // within a primitive row's first cell, left of its text
            assertEquals(Color.white, new Color(paint(views.get(0)).getRGB(3, 12)));
            // on a column edge of the Log's observable row the resize cursor stays, move after move
            Component log = views.get(0).getComponent(0);
            // Moves right along y = 87 one pixel at a time until the cursor turns into E_RESIZE or
            // the panel's width is reached.
            int edge = 0;
            while (log.getCursor().getType() != Cursor.E_RESIZE_CURSOR && edge < log.getWidth())
                log.dispatchEvent(new MouseEvent(log, MouseEvent.MOUSE_MOVED, 0, 0, ++edge, 87, 0, false));
            // The moves go edge, edge + 1, edge, so the cursor must hold through small moves in
            // both directions.
            for (int i = 0; i < 3; i++) {
                log.dispatchEvent(new MouseEvent(log, MouseEvent.MOUSE_MOVED, 0, 0, edge + i % 2, 87, 0, false));
                assertEquals(Cursor.E_RESIZE_CURSOR, log.getCursor().getType());
            }
            // the middle of the first row's arrow head, in the column of the topmost red
            BufferedImage ladder = paint(views.get(1));
            // Scans rows top to bottom, each left to right, so (x, y) is the first pure red pixel
            // of the topmost red row.
            int red = Color.red.getRGB(), x = 0, y = 0;
            while (ladder.getRGB(x, y) != red)
                if (++x == ladder.getWidth()) { x = 0; y++; }
            int bottom = y;
            // Walks down the same column to the last red pixel; for example, red from y = 20 to 26
            // gives a click at (20 + 26) / 2 = 23.
            while (ladder.getRGB(x, bottom + 1) == red)
                bottom++;
            Component panel = views.get(1).getComponent(0);
            // A single click (click count 1) at the middle of the arrow head.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, (y + bottom) / 2, 1, false));
        });
        // Only sequence number 0 may be displayed: the first arrow opens its own row and no other.
        assertEquals(List.of(0), opened);
        views.forEach(SeriesViewComponent::dispose);

        // Deleted so the path surely does not exist.
        File missing = new File("missing.pds");
        missing.delete();
        List<Object> shutdowns = new Vector<>();
        // openWindow on a missing path still throws HeadlessException, and a shutdown with status
        // 1 is expected shortly afterwards.
        assertThrows(HeadlessException.class, () -> main(shutdowns).openWindow(new String[] {missing.getPath()}));
        for (int i = 0; i < 50 && shutdowns.isEmpty(); i++)
            Thread.sleep(100);
        // Refusing the path must not create the file.
        assertFalse(missing.exists());
        assertEquals(1, shutdowns.get(0));
    }

    @Test
    void aViewSetToAnotherIndexGoesLiveOnItAndNoLongerFollowsTheOld() throws Exception {
        EventSeries a = recording(new File("main-test-a.pds"), 10);
        EventSeries b = recording(new File("main-test-b.pds"), 10);
        Main main = main(new Vector<>());
        SeriesViewComponent view = new SeriesViewComponent(main), other = new SeriesViewComponent(main);
        // Run on the event thread; checked exceptions are wrapped because a Runnable cannot throw
        // them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                view.setSize(600, 100);
                view.doLayout();
                view.setIndex(a.getNaturalOrderIndex());
                view.setSearching(true);
                view.jumpTo(2);
                view.setIndex(b.getNaturalOrderIndex());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // live, the view shows b's newest rows
        for (int i = 0; i < 50 && view.getPosition() <= 0; i++)
            Thread.sleep(100);
        // The first positive position is kept as the live position on b.
        int live = view.getPosition();
        assertTrue(live > 0, "position " + live);

        // another view on a scrolls it; the view on b stays where it is
        other.setIndex(a.getNaturalOrderIndex());
        other.setSearching(true);
        other.jumpTo(5);
        // 500 ms gives any update from a the time to reach the view before its position is
        // compared.
        Thread.sleep(500);
        assertEquals(live, view.getPosition());
        view.dispose();
        other.dispose();
    }
}
