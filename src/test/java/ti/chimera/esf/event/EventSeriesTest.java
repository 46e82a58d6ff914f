/*
 * Writes events to EventSeries files under target/eventseries and reads them back through indexes.
 * An event is compared by class name plus the bytes writeExternal produces, so two events match
 * when they would be stored alike. The tests cover a round trip of a log primitive, a printout and
 * an observable event, both in the same instance and after reopening. They also cover the saved
 * comment, a filtering index, a region becoming stale, recovery from a file cut inside its last
 * record, and refusal of a file with another leading int.
 */
package ti.chimera.esf.event;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import ti.exceptions.ProgrammingErrorException;
import ti.series.BasicRegion;
import ti.series.FilteringIndexSpec;
import ti.series.Index;
import ti.series.RegionSpec;
import ti.th.prim.LOG_MESSAGE_IND;

class EventSeriesTest {

    static File fresh(String name) {
        // Creates the directory and deletes any old file, so each series starts empty.
        File f = new File("target/eventseries/" + name);
        f.getParentFile().mkdirs();
        f.delete();
        return f;
    }

    static List<Event> events() {
        LOG_MESSAGE_IND prim = new LOG_MESSAGE_IND(5, new int[] {0, 0, 0, 0, 9, 0, 0, 1, 0xa0});
        prim.putTimeStamp(10L);
        PrintoutEvent printout = new PrintoutEvent(3, 20L, 2, "hello");
        // The stream name is set here; a later step adds a printout without one.
        printout.setStreamName("stdout");
        return List.of(prim, printout, new ObservableEvent(4, 30L, 3, "temp", "21.5"));
    }

    /** The class and the fields as written, which is all a record holds. */
    static String describe(Event e) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            e.writeExternal(new DataOutputStream(bytes));
            return e.getClass().getName() + Arrays.toString(bytes.toByteArray());
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }

    static List<String> read(Index index) {
        List<String> out = new ArrayList<>();
        for (Iterator i = index.iterator(); i.hasNext();) {
            out.add(describe((Event) i.next()));
        }
        return out;
    }

    static List<String> expected(List<Event> events) {
        List<String> out = new ArrayList<>();
        for (Event e : events) out.add(describe(e));
        return out;
    }

    @Test
    void eventsOfEachKindComeBackInOrderAlsoAfterReopening() throws Exception {
        File f = fresh("round.pds");
        // The second argument is a comment, read back by the one-argument constructor after
        // reopening.
        EventSeries series = new EventSeries(f.getPath(), "bench run");
        // A region over the 10 most recent elements, refreshed while the series is empty, must
        // turn stale once events are added.
        BasicRegion region = new BasicRegion();
        region.init(new ArrayList(), new ArrayList());
        region.setIndex(series.getNaturalOrderIndex());
        region.setRegionSpec(new RegionSpec().setPolicyNMostRecent(10));
        region.refresh();
        for (Event e : events()) series.addElement(e);
        assertTrue(region.isStale());
        assertEquals(expected(events()), read(series.getNaturalOrderIndex()));

        // Only the printout passes the filter, so the index holds one element, with its stream
        // name intact.
        Index printouts = series.getIndex(new FilteringIndexSpec() {
            public boolean matched(Object element) { return element instanceof PrintoutEvent; }
        });
        assertEquals(1, printouts.getCount());
        assertEquals("stdout", ((PrintoutEvent) printouts.getElement(printouts.getFirst())).getStreamName());

        EventSeries reopened = new EventSeries(f.getPath());
        assertEquals("bench run", reopened.getComment());
        assertEquals(expected(events()), read(reopened.getNaturalOrderIndex()));

        // a printout whose stream name was never set is kept too
        reopened.addElement(new PrintoutEvent(3, 40L, 4, "bye"));
        Index again = new EventSeries(f.getPath()).getNaturalOrderIndex();
        assertEquals("bye", ((PrintoutEvent) again.getElement(again.getLast())).getMessage());
    }

    @Test
    void aFileCutInsideItsLastRecordKeepsTheRecordsBeforeIt() throws Exception {
        File f = fresh("cut.pds");
        EventSeries series = new EventSeries(f.getPath(), "");
        for (Event e : events()) series.addElement(e);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Removing 5 bytes cuts into the last record, the observable event.
            raf.setLength(raf.length() - 5);
        }
        EventSeries reopened = new EventSeries(f.getPath());
        // Only the two complete records are read back.
        assertEquals(expected(events()).subList(0, 2), read(reopened.getNaturalOrderIndex()));
        // An append after the cut is readable, so a fresh reader sees all three events in order.
        reopened.addElement(events().get(2));
        assertEquals(expected(events()), read(new EventSeries(f.getPath()).getNaturalOrderIndex()));
    }

    @Test
    void aFileOfAnotherVersionIsRefused() throws Exception {
        File f = fresh("v1.pds");
        new EventSeries(f.getPath(), "old").addElement(events().get(1));
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // The file's leading four bytes become the int 1, which this reader must refuse.
            raf.writeInt(1);
        }
        assertThrows(ProgrammingErrorException.class, () -> new EventSeries(f.getPath()));
    }
}
