/* Stand-in for JFreeChart 0.9's plot-to-dataset link: shows a com.jrefinery dataset as an org.jfree one. */
package com.jrefinery.chart;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.AbstractIntervalXYDataset;

import com.jrefinery.data.AbstractSeriesDataset;
import com.jrefinery.data.DatasetChangeEvent;
import com.jrefinery.data.DatasetChangeListener;
import com.jrefinery.data.IntervalXYDataset;

/**
 * Forwards every read to the old dataset; its change notices, which may come from any thread,
 * are passed on to the plot on the event thread.
 */
class XYDatasetBridge extends AbstractIntervalXYDataset implements DatasetChangeListener {
	private IntervalXYDataset data;

	XYDatasetBridge(IntervalXYDataset data) {
		this.data = data;
		((AbstractSeriesDataset) data).addChangeListener(this);
	}

	public void datasetChanged(DatasetChangeEvent event) {
		if (SwingUtilities.isEventDispatchThread()) {
			fireDatasetChanged();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireDatasetChanged();
				}
			});
		}
	}

	public int getSeriesCount() {
		return data.getSeriesCount();
	}

	/** A null or empty name gets a placeholder, since the org.jfree legend needs a key. */
	public Comparable getSeriesKey(int series) {
		String name = data.getSeriesName(series);
		return (name == null || name.length() == 0) ? "Series " + series : name;
	}

	public int getItemCount(int series) {
		return data.getItemCount(series);
	}

	public Number getX(int series, int item) {
		return data.getXValue(series, item);
	}

	public Number getY(int series, int item) {
		return data.getYValue(series, item);
	}

	public Number getStartX(int series, int item) {
		return data.getStartXValue(series, item);
	}

	public Number getEndX(int series, int item) {
		return data.getEndXValue(series, item);
	}

	public Number getStartY(int series, int item) {
		return data.getStartYValue(series, item);
	}

	public Number getEndY(int series, int item) {
		return data.getEndYValue(series, item);
	}
}
