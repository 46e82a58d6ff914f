package ti.chart;

import java.io.OutputStreamWriter;

/**
 * The interface needed to persist chart actions to real time scrolling data sets
 *
 */
public interface ChartDatasetUtilites {
    /**
     * Set the pause state for data replacement/scrolling
     * @param pause The pause state on/off
     */
	public void pause(boolean pause);
	
    /**
     * reset the data arrays of this class
     */
	public void reset();
	
    /**
     * Set the time length of the desired range of data (for real time scrolling)
     * @param durationInMS The duration of the data set in ms
     */
	public void setDisplayDuration(int durationInMS);
	
    /**
     * Set the legend names for the current chart
     * @param names The series names for the legend
     */
	public void setLegend(String[] names);
	
    /**
     * Set the log file where the data sets are saved to disk
     * @param oSW Output stream for the data plot save
     */
	public void setLogFile(OutputStreamWriter oSW);

    /**
     * Add a time stamped value from a signal
     * @param value The time stamped value 
     */
	public void addData(double[] value);
    /**
     * Add time stamped value from a signal
     * @param time the ordered time stamp of the value
     * @param value The time stamped value 
     */
	public void addData(double[] time, double[] value);
}
