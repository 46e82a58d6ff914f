/* Stand-in for JFreeChart 0.9's com.jrefinery.data.IntervalXYDataset: series of x/y items with start and end values. */
package com.jrefinery.data;

public interface IntervalXYDataset {
	int getSeriesCount();

	String getSeriesName(int series);

	int getItemCount(int series);

	Number getXValue(int series, int item);

	Number getYValue(int series, int item);

	Number getStartXValue(int series, int item);

	Number getEndXValue(int series, int item);

	Number getStartYValue(int series, int item);

	Number getEndYValue(int series, int item);
}
