/*
 * Tests XYChart and its dataset: the window of kept items, the text export of every added row, how
 * a paused and scrolled-back view reacts to a new display duration, and what the dataset streams
 * to disk after a pause. Both tests reach the dataSet field directly and end with cleanUp. The
 * second test waits for a timer-driven repeat row, polling up to ten seconds.
 */
package ti.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ti.chimera.Main;
import ti.chimera.service.ChartFactoryService;

class XYChartTest {

    @Test
    void keepsTheNewestWindowAndExportsEveryRow() throws Exception {
        System.setProperty("prefs.file", "xychart-test.prefs");
        XYChart chart = new XYChart(new String[] {"a", "b"}, "t", 2, 2);
        for (int i = 0; i < 40; i++) {
            chart.addData(new double[] {i, i}, 0, new double[] {2 * i, -i}, 0);
        }
        XYChartDataset data = chart.dataSet;
        // After 40 rows only the newest 30 items remain, rows 10 to 39, so the first kept x is 10
        // and series b's last y is -39.
        assertEquals(30, data.getItemCount(0));
        assertEquals(10.0, data.getXValue(0, 0).doubleValue());
        assertEquals(-39.0, data.getYValue(1, 29).doubleValue());

        File file = new File("xychart-export.txt");
        chart.savePlotData(new Main(), new OutputStreamWriter(new FileOutputStream(file)));
        List<String> lines = Files.readAllLines(file.toPath());
        // The export holds the name line, a blank line and one line per added row, 40 of them, so
        // 42 lines although only 30 items are kept for display.
        assertEquals(42, lines.size());
        assertEquals("a      b      ", lines.get(0));
        assertEquals("", lines.get(1));
        // Each cell is x,y followed by six spaces, so row 0 of both series prints as 0.0,0.0.
        assertEquals("0.0,0.0      0.0,0.0      ", lines.get(2));
        assertEquals("39.0,78.0      39.0,-39.0      ", lines.get(41));

        // a paused view scrolled back to item 5 jumps to the newest 20 items on a new duration
        data.pause(true);
        data.scrollToData(5);
        // Although the view was scrolled back to item 5, the new duration of 20 moves the start
        // bound to 40 - 20 = 20 and keeps the newest 20 items.
        data.setDisplayDuration(20);
        assertEquals(20, data.getDataStartBound());
        assertEquals(20, data.getItemCount(0));
        chart.cleanUp();
    }

    @Test
    void pausedAndScrolledBackStoresOnlyTheRowsAddedAndRepeatsOfTheNewest() throws Exception {
        XYChart chart = (XYChart) new ChartFactoryService().createChart(
            ChartFactoryService.OFFSET_XY_CHART, "t", new String[] {"a", "b"}, 0, 2);
        XYChartDataset data = chart.dataSet;
        List<String> added = new ArrayList<>();
        for (int i = 0; i < 70; i++) {
            // x values are passed as null, so the expected rows hold only the y values, which is
            // what the filter below keeps from each line.
            chart.addData(null, 0, new double[] {i, -i}, 0);
            added.add((double) i + "      " + (double) -i + "      ");
        }
        data.pause(true);
        data.scrollToData(0);
        // the idle repeat adds a row after a second or two, which slides the window
        for (int i = 0; i < 100 && data.getDataStartBound() == 0; i++) {
            Thread.sleep(100);
        }
        // This row arrives while paused; the assert after unpausing checks that it became the
        // newest item.
        chart.addData(null, 0, new double[] {70, -70}, 0);
        added.add("70.0      -70.0      ");
        data.pause(false);
        assertEquals(-70.0, data.getYValue(1, data.getItemCount(1) - 1).doubleValue());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        data.streamPlotValuesToDisk(new OutputStreamWriter(out));
        // the y values of each row without its repeats
        List<String> rows = new ArrayList<>();
        for (String line : out.toString().split(System.lineSeparator())) {
            // Removing every "x," leaves only the y values and their spacing, in the same form as
            // the expected rows.
            String values = line.replaceAll("\\S+,", "");
            // Lines without a comma, the name and blank lines, are skipped, and a line equal to
            // the previous one is taken as an idle repeat and dropped, which works here because
            // every added row has distinct values.
            if (line.contains(",") && (rows.isEmpty() || !rows.get(rows.size() - 1).equals(values))) {
                rows.add(values);
            }
        }
        // The streamed rows, repeats removed, must be exactly the 71 added rows in order, so
        // neither the pause nor the scroll dropped or reordered any.
        assertEquals(added, rows);
        chart.cleanUp();
    }
}
