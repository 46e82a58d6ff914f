/*
 * Follows observations from a target process into the routing series, a CSV log and a graph. A
 * socket connection carries the typed primitives in, and a converter registered for observable 1
 * turns each observation into x and y values. The test then reads the ObservableEvents from the
 * series, the rows the Log writes and the data saved from the chart. ChartViewService is replaced
 * so that the chart and its close callback are kept rather than shown, and Main's warnings are
 * collected. Each check polls until enough has arrived or a limit passes.
 */
package ti.chimera.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.TargetProcess;
import ti.chart.AbstractChart;
import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.event.ObservableEvent;
import ti.chimera.esf.sut.SocketSUTConnection;
import ti.observable.Converter;
import ti.observable.Graph;
import ti.observable.Log;
import ti.observable.ObservationPartialDecodeEntry;
import ti.observable.TimeSequenceElement;
import ti.observable.TimeSequenceElementReal;
import ti.observable.TimeSequenceElementStream;
import ti.th.obs.Observation;

class MDMServiceTest {
    /** Age_AgeEh_AggregateEntryInd, little-endian: observable 1 gives (x, y) = (10, 20), then (11, 18). */
    static final String TWO_OBSERVATIONS = "A0 00 41 01 24 00 00 00 02 00 00 00"
        + " 01 00 0C 00 01 00 05 00 0A 00 00 00 14 00 00 00"
        + " 01 00 0C 00 01 00 06 00 0B 00 00 00 12 00 00 00";
    /** An entry with tag 7, then observable 1 with (12, 16). */
    static final String UNKNOWN_TAG_FIRST = "A0 00 41 01 1C 00 00 00 02 00 00 00"
        + " 07 00 04 00 00 00 00 00"
        + " 01 00 0C 00 01 00 07 00 0C 00 00 00 10 00 00 00";

    @Test
    void observationsFromTheStandInReachTheLogTheGraphAndTheLogTab() throws Throwable {
        System.setProperty("prefs.file", "mdm-test.prefs");
        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        Main main = new Main() {
            public void warning(String source, String msg) {
                warnings.add(msg);
            }
        };
        Registry registry = main.getRegistry();
        AbstractChart[] shown = new AbstractChart[1];
        Runnable[] onClosed = new Runnable[1];
        // displayChart keeps the chart and its close callback in shown and onClosed instead of
        // showing them, which is how the test later reaches the chart and closes it.
        registry.registerService(new ChartViewService(main) {
            public void displayChart(AbstractChart chart, Runnable onClose) {
                shown[0] = chart;
                onClosed[0] = onClose;
            }
        });
        TimeSequenceElementStream[] streams = {
            new TimeSequenceElementStream("x", TimeSequenceElementReal.class, ""),
            new TimeSequenceElementStream("y", TimeSequenceElementReal.class, "")};
        ((MDMService) registry.getService("mdm")).addConverter(1, new Converter("x/y", "sensor", streams) {
            public TimeSequenceElement[] convert(Observation obs) {
                // Calls getS4 twice on the undecoded part, the first value for x and the second
                // for y. For the first entry of TWO_OBSERVATIONS that gives (10, 20).
                var values = ((ObservationPartialDecodeEntry) obs).getUndecoded();
                return new TimeSequenceElement[] {
                    new TimeSequenceElementReal(values.getS4()), new TimeSequenceElementReal(values.getS4())};
            }
        });
        new Graph("board", new String[] {"x", "y"}, "sensor", registry);
        File csv = new File("mdm-test.csv");
        Log log = new Log("board", streams, csv.getPath(), registry);

        TargetProcess target = new TargetProcess("tcp", "0");
        try {
            SocketSUTConnection board = new SocketSUTConnection(main, "board");
            registry.resolve("/Preferences/ESF/Connections/board/hostname").setValue("127.0.0.1");
            registry.resolve("/Preferences/ESF/Connections/board/port").setValue(
                Integer.valueOf(target.port()));
            ((ConnectionManager) registry.getService("esf connection mgr")).addConnection(board);
            board.connect();
            target.type("prim " + TWO_OBSERVATIONS);
            target.type("prim " + UNKNOWN_TAG_FIRST);

            List<String> events = new ArrayList<>();
            // Up to 100 passes 100 ms apart, each rebuilding the list from the series'
            // natural-order index, until three ObservableEvents are there.
            for (int i = 0; i < 100 && events.size() < 3; i++) {
                Thread.sleep(100);
                events.clear();
                Iterator it = ((RoutingService) registry.getService("esf routing")).getSeries()
                    .getNaturalOrderIndex().iterator();
                while (it.hasNext()) {
                    Object e = it.next();
                    if (e instanceof ObservableEvent)
                        events.add(((ObservableEvent) e).getObservableName() + ": "
                            + ((ObservableEvent) e).getObservationContent());
                }
            }
            assertEquals(List.of("sensor: x = 10.0 : ; y = 20.0 : ", "sensor: x = 11.0 : ; y = 18.0 : ",
                "sensor: x = 12.0 : ; y = 16.0 : "), events);
            // The entry with tag 7 yields this warning, yet the observation after it in the same
            // primitive still produces the third event above.
            assertEquals(List.of("board: ObservationDecoder cannot handle an entry of type 7"), warnings);

            log.stop();
            List<String> rows = List.of();
            // Waits up to 5 s after stop for the header and six rows.
            for (int i = 0; i < 50 && rows.size() < 7; i++) {
                Thread.sleep(100);
                rows = Files.readAllLines(csv.toPath());
            }
            // The expected rows show one row per new value in either stream, each beside the other
            // stream's last value marked FALSE. x = 10 gives a row with y empty, then y = 20 gives
            // 10.0 FALSE beside 20.0 TRUE, and so on, two rows per observation.
            assertEquals(List.of(
                "\"x - Value\",\"x - Info\",\"x - New Element\",\"x - Discontinuity size\","
                    + "\"y - Value\",\"y - Info\",\"y - New Element\",\"y - Discontinuity size\"",
                "10.0,,\"TRUE\",,,,,", "10.0,,\"FALSE\",,20.0,,\"TRUE\",", "11.0,,\"TRUE\",,20.0,,\"FALSE\",",
                "11.0,,\"FALSE\",,18.0,,\"TRUE\",", "12.0,,\"TRUE\",,18.0,,\"FALSE\",",
                "12.0,,\"FALSE\",,16.0,,\"TRUE\","), rows);

            // the chart takes up to half a second per row
            File plot = new File("mdm-test-plot.txt");
            List<String> plotted = List.of();
            for (int i = 0; i < 50 && plotted.size() < 8; i++) {
                Thread.sleep(100);
                shown[0].savePlotData(main, new OutputStreamWriter(new FileOutputStream(plot)));
                plotted = Files.readAllLines(plot.toPath());
            }
            assertEquals("x      y      ", plotted.get(0));
            String[] yValues = {"10.0", "0.0", "10.0", "20.0", "11.0", "20.0", "11.0", "18.0", "12.0", "18.0"};
            for (int i = 0; i < yValues.length; i++) {
                String[] cells = plotted.get(2 + i / 2).trim().split("\\s+");
                assertTrue(cells[i % 2].endsWith("," + yValues[i]), plotted.get(2 + i / 2));
            }
            // closing the chart's window ends the graphing thread
            List<Thread> graphing = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("ti.observable.Graph$GraphThread")).toList();
            // Found by class name. Exactly one must be running before the close callback is run.
            assertEquals(1, graphing.size());
            onClosed[0].run();
            graphing.get(0).join(5000);
            assertFalse(graphing.get(0).isAlive());
            shown[0].cleanUp();
            board.disconnect();
        } finally {
            target.close();
        }
    }
}
