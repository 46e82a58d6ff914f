package ti.chart;

import com.jrefinery.data.AbstractSeriesDataset;
import com.jrefinery.data.IntervalXYDataset;

import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultBoundedRangeModel;

/**
 * The window covers dataWindowRange items from startBound, and the end bound is their sum.
 * Changing bounds notifies no one until fireDataBoundsChanged is called.
 */
public abstract class AbstractBoundedXYDataset extends AbstractSeriesDataset
	implements IntervalXYDataset, ChartDatasetUtilites, DataBoundsManager {
    /**
     * The Bounded Dataset requires a size bound for the data source
     * and implements the <CODE>DataBoundsManager</CODE> methods.
     *
     * @param dataWindowRange The size of the displayed data window
     * @param startBound The initial start bound of the data window
     */
    public AbstractBoundedXYDataset(
	    int dataWindowRange,
	    int startBound) {
	super();
	// Unlike setDataStartBound, the constructor does not clamp a negative start.
	this.dataWindowRange = dataWindowRange;
	this.startBound = startBound;
    }

    /**
     * Notifies the registered listeners of the current data bounds
     */
    private void notifyDataBoundChangeListeners() {
	 // we'll be looping over our list, so lock it down
	DataBoundsChangeEvent dse = new DataBoundsChangeEvent(
						new DefaultBoundedRangeModel(
						    getDataStartBound(),
						    getDataBoundsRange(),
						    0,
						    getDataEndBound()));
	// DefaultBoundedRangeModel requires a start of at least 0 and a non-negative range, with start
	// plus range not above the end. Here start plus range equals the end. The walk is over a
	// copy, so a listener may add or remove listeners inside its callback.
	synchronized (dataBoundChangeListeners) {
	    ListIterator itr =
		new LinkedList(dataBoundChangeListeners).listIterator(0);
	    while (itr.hasNext()) {
		((DataBoundChangeListener) itr.next()).dataBoundsChangeNotification(
		    dse);
	    }
	}
    }
    /**
     * Registers a <code>DataBoundChangeListener</code> to be notified
     * of data bound changes
     */
    public void addDataBoundChangeListener(DataBoundChangeListener listener) {
	synchronized (dataBoundChangeListeners) {
	    dataBoundChangeListeners.add(listener);
	}
    }

    /**
     * Removes a previously registered <code>DataBoundChangeListener</code>
     */
    public void removeDataBoundChangeListener(DataBoundChangeListener listener) {
	synchronized (dataBoundChangeListeners) {
	    dataBoundChangeListeners.remove(listener);
	}
    }
    /**
     * sets the range of the data set bounds
     */
    public void setDataBoundsRange(int range) {
	// Ranges of zero or less are ignored. With start above 0, the end stays fixed and the start
	// moves, using the old range. For example, start 100 and range 50 with a new range of 80 gives
	// start 70. With start at 0, the end moves instead.
	if (range > 0) {
	    if (getDataStartBound() > 0) {
		int newStartBound = (getDataEndBound() - range);
		setDataStartBound(newStartBound);
	    }
	    dataWindowRange = range;
	}
    }
    /**
     * sets the start bound
     */
    public void setDataStartBound(int startPos) {
	// negative startBounds are bad
	startBound = startPos > 0 ? startPos : 0;
    }
    /**
     * Returns the size of the table bounded data set
     */
    public int getDataBoundsRange() {
	return dataWindowRange;
    }
    /**
     * Returns the starting bound of the table bounded data set
     */
    public int getDataStartBound() {
	return startBound;
    }
    /**
     * Returns the end bound of the the table bounded data set.
     * The end bound is determined by the <I>startBound</I> +
     * <I>windowSize</I>
     */
    public int getDataEndBound() {
	return startBound + dataWindowRange;
    }
    /**
     * Allows classes to request data from the dataSource using an absolute
     * index for data in a data window. This method will not throw a 
     * <CODE>java.lang.ArrayIndexOutOfBounds</CODE> exception.
     */
    public int getRelativeIndex(int itemIndex) {
        // Adds the start bound without any range check. For example, start 100 and item 5 give
        // 105.
        return itemIndex + startBound;
    }

    /**
     * Returns the start x value for the specified series and item.  For
     * simple datasets, the start and end x values will be identical, and will
     * be the only x value available.
     *
     * @param series  the series (zero-based index).
     * @param item  the item (zero-based index).
     *
     * @return The start x value.
     */
    public Number getStartXValue(int series, int item) {
	// One point per item, so the start and end values of an interval coincide.
	return getXValue(series, item);
    }

    /**
     * Returns the end x value for the specified series and item.  For
     * simple datasets, the start and end x values will be identical, and will
     * be the only x value available.
     *
     * @param series  the series (zero-based index).
     * @param item  the item (zero-based index).
     *
     * @return The end x value.
     */
    public Number getEndXValue(int series, int item) {
	return getXValue(series, item);
    }

    /**
     * Returns the start y value for the specified series and item.  For
     * simple datasets, the start and end y values will be identical, and will
     * be the only y value available.
     *
     * @param series  the series (zero-based index).
     * @param item  the item (zero-based index).
     *
     * @return The start y value.
     */
    public Number getStartYValue(int series, int item) {
	return getYValue(series, item);
    }

    /**
     * Returns the y value for the specified series and item.
     *
     * @param series  the series (zero-based index).
     * @param item  the item (zero-based index).
     *
     * @return The end y value.
     */
    public Number getEndYValue(int series, int item) {
	return getYValue(series, item);
    }

    /**
     * Does nothing by default
     */
    public void reset() {}
    public void setLogFile(OutputStreamWriter olw) {}
    public void setLegend(String[] legends) {}
    public void pause(boolean pause) {}
    public void setDisplayDuration(int period) {}
    public abstract void scrollToData(int position);

    /**
     * Notifies the DataBoundChangeListeners of the current bounds
     */
    protected void fireDataBoundsChanged() {
	    // This is the only path that notifies listeners, so subclasses must call it after changing
	    // bounds.
	    notifyDataBoundChangeListeners();
    }
    public void addData(double[] yValues) {}
    public void addData(double[] xValues, double[] yValues) {}
    private int dataWindowRange;
    private int startBound;
    /**
     * Guarded by synchronizing on the list itself.
     */
    private LinkedList dataBoundChangeListeners = new LinkedList();
}
