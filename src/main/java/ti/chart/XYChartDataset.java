/*
 * Holds the points of a fixed number of x/y series in per-series lists and shows the chart a
 * sliding window of rows through the bounds of its parent class. Each addData call appends one row
 * and advances currentDataIndex. Once that count passes the window range, the window's start moves
 * on by one. Most notifications go through ChartUpdateThread, which merges queued requests into
 * one per half second. Pausing withholds them while the window can be scrolled by hand. The stored
 * rows can be written to a writer as text, one line per row.
 */
package ti.chart;

import com.jrefinery.data.DatasetChangeEvent;

import java.io.OutputStreamWriter;
import java.util.LinkedList;

import ti.chimera.Main;
import ti.chimera.service.SwingWorker;
import ti.exceptions.ProgrammingErrorException;

public class XYChartDataset extends AbstractBoundedXYDataset {

    /**
     * Index i holds Double values for series i; the x and y lists are kept separately and can
     * differ in length.
     */
    private LinkedList[] yDataList = null;
    private LinkedList[] xDataList = null;
    protected static final int MAX_VALUES = 30;

    private int windowPeriod = 0;
    private boolean paused = false;
    private String[] legendName = null;
    private OutputStreamWriter osw = null;
    private String newLine = System.getProperty("line.separator", "\n");
    /**
     * Counts addData calls that stored values, so it counts rows, not points.
     * TimeIntervalXYDataset reads it to find the newest row.
     */
    protected int currentDataIndex = 0;
    private int xFieldValues = 0;
    private int yFieldValues = 0;
    private int seriesCount = 0;
    /**
     * Created with the dataset but started only at the end of the constructor, after the lists
     * exist.
     */
    private ChartUpdateThread chartUpdateThread = new ChartUpdateThread(this);

    /**
     * Collects update requests and notifies the dataset listeners at most
     * once every half second.
     */
    private static class ChartUpdateThread extends Thread {

        private boolean updatePending;

        private final XYChartDataset dataset;

        public ChartUpdateThread(XYChartDataset dataset) {

            super("Chart_Updation_Thread");
            this.dataset = dataset;
            updatePending = false;

            setDaemon(true);
            setPriority(MIN_PRIORITY);

        }

        public void run() {
            while (!interrupted()) {
                try {
                    synchronized (this) {
                        // With no request pending, the thread waits for update's notify; an
                        // interrupt while waiting ends it quietly.
                        if (!updatePending) {
                            try {
                                wait();
                            } catch (InterruptedException ie) {
                                return;
                            }
                        }
                        // The half-second sleep holds this monitor, so update calls made meanwhile
                        // block until it ends, and all requests since the last cycle cost one
                        // notification. An interrupt here reaches the outer catch, which prints it
                        // and stops the thread.
                        sleep(500);
                        updatePending = false;
                    }
                    // Listeners are notified on this thread, outside the lock, so update can be
                    // called again meanwhile.
                    dataset.notifyDataChange();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        public synchronized void update(boolean notifyDataBoundsChange) {

            // The bounds event fires at once on the caller's thread; only the data notification is
            // deferred.
            if (notifyDataBoundsChange)
                this.dataset.fireDataBoundsChanged();

            updatePending = true;
            notify();
        }

    }

    public XYChartDataset(int xFieldValues, int yFieldValues) {
        this(MAX_VALUES, null, xFieldValues, yFieldValues);
    }

    public XYChartDataset(String[] legendNames, int xFieldValues, int yFieldValues) {
        this(MAX_VALUES, legendNames, xFieldValues, yFieldValues);
    }

    public XYChartDataset(int windowPeriod, String[] legendNames, int xFieldValues, int yFieldValues) {
        super(windowPeriod, 0);
        this.windowPeriod = windowPeriod;
        // The x and y counts must match, since each series pairs one x list with one y list.
        if (yFieldValues != xFieldValues)
            throw new ProgrammingErrorException("Mismatch of XY data pairs...");

        this.xFieldValues = xFieldValues;
        this.yFieldValues = yFieldValues;
        this.seriesCount = yFieldValues;
        yDataList = new LinkedList[seriesCount];
        xDataList = new LinkedList[seriesCount];
        for (int index = 0; index < seriesCount; index++) {
            yDataList[index] = new LinkedList();
            xDataList[index] = new LinkedList();
        }
        // setLegend notifies listeners directly, before the update thread is running.
        setLegend(legendNames);
        chartUpdateThread.start();
    }

    public void setLegend(String[] legends) {
        legendName = new String[seriesCount];
        for (int index = 0; index < seriesCount; index++) {
            // Missing or null names become empty, and extra names are dropped: three series with
            // {"a"} give "a", "", "".
            if (legends == null || index >= legends.length)
                legendName[index] = "";
            else
                legendName[index] = legends[index];
        }
        this.notifyDataChange();
    }

    public void unInitialize() {
        try {
            if (osw != null) {
                osw.flush();
                osw.close();
                osw = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After this the lists are null, so later reads and writes of data fail; the interrupt
        // ends the update thread.
        xDataList = null;
        yDataList = null;
        this.chartUpdateThread.interrupt();
    }

    public void scrollToData(int startIndex) {
        // Manual scrolling works only while paused. Passing false keeps a bounds event from going
        // back to the scroll bar that sent this position.
        if (paused) {
            this.setDataStartBound(startIndex);
            this.chartUpdateThread.update(false);
        }
    }

    public void pause(boolean pausedState) {

        this.paused = pausedState;
        if (!this.paused) {

            // Rows added while paused may lie past the window, and resuming jumps to the newest
            // ones: 50 rows with a range of 30 set the start to 20.
            if (this.currentDataIndex > this.getDataEndBound()) {
                this.setDataStartBound(this.currentDataIndex - this.getDataBoundsRange());
                this.fireDataBoundsChanged();
            }
            this.chartUpdateThread.update(false);
        }
    }

    public synchronized void reset() {
        // The paused state is left as it is. The bounds event and the direct notification reach
        // listeners without waiting for the update thread.
        for (int index = 0; index < yDataList.length; index++) {
            yDataList[index].clear();
            xDataList[index].clear();
        }
        currentDataIndex = 0;
        this.setDataStartBound(0);
        this.fireDataBoundsChanged();
        this.notifyDataChange();
    }

    public void setDisplayDuration(int period) {
        windowPeriod = period;
        // The range counts rows, not seconds. A window that now ends before the newest row is
        // moved by the same rule as in pause.
        this.setDataBoundsRange(windowPeriod);

        if (this.currentDataIndex > this.getDataEndBound()) {
            this.setDataStartBound(this.currentDataIndex - this.getDataBoundsRange());
            this.fireDataBoundsChanged();
        }
        this.chartUpdateThread.update(false);
    }

    public synchronized void addData(double[] xValues, int xSeriesIndexOffset, double[] yValues, int ySeriesIndexOffset) {
        try {
            boolean plotValuesUpdated = false;
            if (xValues != null) {
                for (int index = 0; index < xValues.length; index++) {
                    // Offsets shift values to later series: offset 1 with two values fills series
                    // 1 and 2. An index past the series count throws here, values already appended
                    // stay, currentDataIndex is not advanced, and the catch only prints it.
                    xDataList[index + xSeriesIndexOffset].add(new Double(xValues[index]));
                }
                plotValuesUpdated = true;
            }
            if (yValues != null) {
                for (int index = 0; index < yValues.length; index++) {
                    yDataList[index + ySeriesIndexOffset].add(new Double(yValues[index]));
                }
                plotValuesUpdated = true;
            }
            if (plotValuesUpdated) {
                // There is one increment per call, however many series got values.
                currentDataIndex++;

            }
            // slide the visible window once it is full
            if (currentDataIndex > this.getDataBoundsRange()) {
                // With a range of 30, the 31st row moves the start to 1, and each later row moves
                // it one more. This happens while paused too; only the notifications wait.
                this.setDataStartBound(this.getDataStartBound() + 1);
            }
            if (!paused) {
                // Paused data is stored, but no listener hears of it until pause(false).
                this.chartUpdateThread.update(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void exportPlotValuesToDisk(final Main user, final OutputStreamWriter osw) {
        // Writing runs as a task on the registry's "swing worker" service. Any failure to get or
        // run it is rethrown as ProgrammingErrorException.
        try {
            ((SwingWorker) user.getRegistry().getService(
                "swing worker")).run(new Runnable() {
                public void run() {
                    streamPlotValuesToDisk(osw);
                }
                }, "Streaming plot values to Disk...");
        } catch (Throwable e) {
            throw new ProgrammingErrorException(e);
        }
    }

    public void streamPlotValuesToDisk(OutputStreamWriter osw) {
        String strData = "";
        int maxCols = 0;
        int maxRows = 0;
        String newLine = System.getProperty("line.separator", "\n");
        streamHeaderInfo(osw);
        try {
            int loopCount = 0;
            // With the lists released by unInitialize, no rows are written and only the header
            // reaches the stream.
            if (yDataList != null && xDataList != null)
                maxCols = yDataList.length;
            for (int index = 0; index < maxCols; index++) {
                maxRows = Math.max(Math.max(xDataList[index].size(),
                    yDataList[index].size()), maxRows);
            }
            // shorter series are padded with "0"
            for (int rowindex = 0; rowindex < maxRows; rowindex++) {
                String strDat = "";
                for (int colindex = 0; colindex < maxCols; colindex++) {
                    strDat = strDat + ((xDataList[colindex].size() <= rowindex) ? "0" :
                    ((Double) (xDataList[colindex].get(rowindex))).toString());
                    strDat = strDat + ",";
                    strDat = strDat + (yDataList[colindex].size() <= rowindex ? "0" :
                    ((Double) (yDataList[colindex].get(rowindex))).toString());
                    strDat = strDat + "      ";
                }
                strDat = strDat + newLine;
                osw.write(strDat, 0, strDat.length());
            }
            osw.flush();
            // The writer is closed here, so the caller cannot write to it afterwards; write errors
            // are printed, not thrown.
            osw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void streamHeaderInfo(OutputStreamWriter osw) {
        String strHeader = "";
        String newLine = System.getProperty("line.separator", "\n");
        if (legendName != null) {
            for (int index = 0; index < legendName.length; index++) {
                // Names are separated by six spaces like the data columns, and two line separators
                // end the header.
                strHeader = strHeader + (legendName[index] + "      ");
            }
        }
        strHeader = strHeader + newLine + newLine;
        try {
            osw.write(strHeader, 0, strHeader.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Number getXValue(int series, int item) {
        // getRelativeIndex maps the chart's item to a list position. Positions outside the list
        // read as 0.0, so the chart sees zeros rather than an exception.
        item = getRelativeIndex(item);
        if (item >= xDataList[series].size() || item < 0) {
            return new Double(0.0);
        }
        return (Double) xDataList[series].get(item);
    }

    public Number getYValue(int series, int item) {
        item = getRelativeIndex(item);
        if (item >= yDataList[series].size() || item < 0)
            return new Double(0.0);
        return (Double) yDataList[series].get(item);
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    public String getSeriesName(int series) {
        return legendName[series];
    }

    public int getItemCount(int series) {
        // This is the longer of the x and y lists, capped at the window range: 45 points with a
        // range of 30 give 30.
        int itemCount = ((yDataList[series].size() > xDataList[series].size()) ? yDataList[series].size() :
                                                                                 xDataList[series].size());
        itemCount = (itemCount > this.getDataBoundsRange()) ? this.getDataBoundsRange() : itemCount;

        return itemCount;
    }

    public void notifyDataChange() {
        // Runs on whichever thread calls it: the update thread, or setLegend and reset directly.
        notifyListeners(new DatasetChangeEvent(this, this));
    }
}
