/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.XYPlot: wraps an org.jfree XYPlot drawing the old dataset. */
package com.jrefinery.chart;

import com.jrefinery.data.IntervalXYDataset;

/**
 * Wraps an org.jfree plot reading the dataset through a bridge.
 */
public class XYPlot {
	private org.jfree.chart.plot.XYPlot delegate;
	private ValueAxis rangeAxis;

	public XYPlot(IntervalXYDataset data, ValueAxis domainAxis, ValueAxis rangeAxis) {
		this.rangeAxis = rangeAxis;
		delegate = new org.jfree.chart.plot.XYPlot(new XYDatasetBridge(data),
			domainAxis.getDelegate(), rangeAxis.getDelegate(), null);
	}

	public void setRenderer(StandardXYItemRenderer renderer) {
		delegate.setRenderer(renderer.getDelegate());
	}

	public ValueAxis getRangeAxis() {
		return rangeAxis;
	}

	org.jfree.chart.plot.XYPlot getDelegate() {
		return delegate;
	}
}
