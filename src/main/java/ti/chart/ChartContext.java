package ti.chart;

import java.io.OutputStreamWriter;

import ti.chimera.Main;

/**
 * The common plot implementation to persist chart actions to real time scrolling data sets
 *
 */
public interface ChartContext {

    /**
     * Add double values to X-Y Data Series
     * @param xValues The new double values for the X Series
     * @param xSeriesIndex Which X-Series to add to
     * @param yValues The new double value for the Y Series
     * @param ySeriesIndex Which Y-Series to add to
     */
	public void addData(double[] xValues, int xSeriesIndex, double[] yValues, int ySeriesIndex);

    /**
     * Set the time length of the desired range of data (for real time scrolling)
     * @param durationInMS The duration of the data set in ms
     */
	public void setDisplayDuration(int durationInMS);
	
    /**
     * Set the max and min range of the Y Axis
     * @param maxRange The max range of the Y Axis
     * @param minRange The min range of the Y Axis
     */
	public void setAxisRange(double maxRange, double minRange);
	
    /**
     * Set the Y axis to auto range to the datasets in this chart
     * @param autoRange Auto range on/off
     */
	public void setAutoRange(boolean autoRange);
	
    /**
     * Set the pause state for data replacement/scrolling
     * @param pause The pause state on/off
     */
	public void pauseChart(boolean pause);
	
    /**
     * Set the legend names for the current chart
     * @param names The series names for the legend
     */
	public void setLegend(String[] names);
	
    /**
     * Set the title name for the current chart
     * @param name The title for the chart
     */
	public void setTitle(String name);
	
    /**
     * Save the current plot data to a file
     * @param chimera The Chimera application context
     * @param osw The output stream for the data plot save
     */
	public void savePlotData(Main chimera, OutputStreamWriter osw);

	
    /**
     * clean up the data sets in this chart
     */
	public void cleanUp();

    /**
     * reset the data sorces in this chart
     */
	public void reset();
}
