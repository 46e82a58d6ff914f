/*
 * Keeps a dataset whose x values are arrival times: each addData call stamps every y value with
 * the current clock in milliseconds, and getXValue turns stored stamps into seconds since the
 * first data arrived. When built as dynamic, a MonitorThread is created here and started by the
 * first addData. Each second, if series 0 has had no newer point, that thread appends the newest
 * row of every series again, so the chart keeps advancing while input is silent. reset stops that
 * thread and swaps in a fresh one for the next first call.
 */
package ti.chart;

public class TimeIntervalXYDataset extends XYChartDataset {

    private long startTime = 0;
    private final double SEC_CONVERSION_FACTOR = 1000;
    private final int MAX_VALUES = 30;
    private static int DEFAULT_WINDOW_TIME_PERIOD = 60;
    private int windowPeriod = 0;
    private boolean recordStartTime = false;
    private MonitorThread monitorThread = null;
    private boolean firstDataReceived = false;

    public TimeIntervalXYDataset(int xFieldValues, int yFieldValues, boolean dynamic) {
        // Both this and the next constructor pass yFieldValues for both the x and the y count, so
        // xFieldValues plays no part and the parent's equal-count check always passes.
        this(DEFAULT_WINDOW_TIME_PERIOD, null, yFieldValues, yFieldValues, dynamic);
    }

    public TimeIntervalXYDataset(String[] legendNames, int xFieldValues, int yFieldValues, boolean dynamic) {
        this(DEFAULT_WINDOW_TIME_PERIOD, legendNames, yFieldValues, yFieldValues, dynamic);
    }

    public TimeIntervalXYDataset(int windowPeriod, String[] legendNames, int xFieldValues, int yFieldValues, boolean dynamic) {
        super(windowPeriod, legendNames, yFieldValues, yFieldValues);
        // Without dynamic, no monitor thread exists and each later monitorThread check skips its
        // work.
        if (dynamic) {
            this.monitorThread = new MonitorThread(this);
        }
    }

    public void unInitialize() {
        // Interrupting ends the monitor's loop, whether it is sleeping or between iterations.
        if (this.monitorThread != null) {
            this.monitorThread.interrupt();
        }
        super.unInitialize();

    }

    public synchronized void addData(double[] xValues, int xSeriesIndex, double[] yValues, int ySeriesIndex) {
        if (yValues == null)
            return;
        // x values are replaced by the current time stamp
        Double d = new Double(String.valueOf(System.currentTimeMillis()));
        // One stamp is shared by every value of the call, so all series in this row get the same
        // x. The caller's xValues and xSeriesIndex are ignored, and ySeriesIndex serves as both
        // offsets.
        double[] xVals = new double[yValues.length];
        for (int index = 0; index < yValues.length; index++) {
            xVals[index] = d.doubleValue();
        }
        super.addData(xVals, ySeriesIndex, yValues, ySeriesIndex);
        // startTime is read after the first row is stored, so that row's stamp can sit a few
        // milliseconds below it and show as zero or a tiny negative second. The monitor is started
        // only here, once, because a Thread can be started only once.
        if (!firstDataReceived) {
            startTime = System.currentTimeMillis();
            if (this.monitorThread != null)
                this.monitorThread.start();
            firstDataReceived = true;
        }
    }

    public Number getXValue(int series, int item) {
        Number xVal = super.getXValue(series, item);
        double val = xVal.doubleValue();
        // Zero is what the parent returns for an index outside the stored data, and it passes
        // through unchanged. A stamp of 1,005,500 ms with startTime 1,000,000 gives 5.5 s.
        if (val > 0)
            val = ((val - startTime) / SEC_CONVERSION_FACTOR);
        return new Double(val);

    }

    public synchronized void reset() {
        if (this.monitorThread != null) {
            monitorThread.interrupt();
            // A started thread cannot be restarted, so an unstarted replacement is made, and the
            // next first addData starts it.
            monitorThread = new MonitorThread(this);
        }
        startTime = 0;
        // Clearing this makes the next addData take a fresh startTime.
        firstDataReceived = false;
        super.reset();
    }

    /**
     * Repeats the last values of every series when no new data has arrived
     * within the sleep period, so the chart keeps advancing in time.
     */
    static class MonitorThread extends Thread {
        private final int SLEEP_PERIOD;
        private final TimeIntervalXYDataset dataset;

        MonitorThread(TimeIntervalXYDataset dataset) {
            super("MonitorThread");
            this.dataset = dataset;
            this.SLEEP_PERIOD = 1;
        }

        public void run() {
            double currTime = 0.0;
            double lastValTime = 0.0;
            while (!isInterrupted()) {
                try {
                    sleep(1000 * SLEEP_PERIOD);
                    // the newest stored row, relative to the window as getXValue and getYValue take it
                    int newest = dataset.currentDataIndex - 1 - dataset.getDataStartBound();
                    // Series 0 stands for all series here: its newest x, already in seconds since
                    // startTime, is compared with the elapsed time.
                    lastValTime = ((Double) dataset.getXValue(0, newest)).doubleValue();
                    currTime = ((System.currentTimeMillis() - dataset.startTime) / dataset.SEC_CONVERSION_FACTOR);
                    // Repeat only when series 0's newest point, wherever the window is scrolled,
                    // is more than SLEEP_PERIOD seconds old.
                    if ((lastValTime + SLEEP_PERIOD) < currTime) {
                        // With the newest point at 3.2 s and now at 4.5 s, 3.2 + 1 < 4.5, so each
                        // series' value at that row is appended again. The xValues filled in are
                        // discarded by addData, which stamps the current clock.
                        double yValues[] = new double[dataset.getSeriesCount()];
                        double xValues[] = new double[dataset.getSeriesCount()];
                        for (int index = 0; index < dataset.getSeriesCount(); index++) {
                            yValues[index] = ((Double) dataset.getYValue(index, newest)).doubleValue();
                            xValues[index] = currTime;
                        }
                        dataset.addData(xValues, 0, yValues, 0);
                    }
                } catch (InterruptedException ie) {
                    // An interrupt during sleep lands here and ends the thread; any other failure
                    // is printed and the loop tries again a second later.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
