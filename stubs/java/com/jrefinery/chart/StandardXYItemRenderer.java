/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.StandardXYItemRenderer: wraps org.jfree's renderer of the same name. */
package com.jrefinery.chart;

public class StandardXYItemRenderer {
	public static final int LINES = org.jfree.chart.renderer.xy.StandardXYItemRenderer.LINES;

	private org.jfree.chart.renderer.xy.StandardXYItemRenderer delegate;

	public StandardXYItemRenderer(int type) {
		delegate = new org.jfree.chart.renderer.xy.StandardXYItemRenderer(type);
	}

	org.jfree.chart.renderer.xy.StandardXYItemRenderer getDelegate() {
		return delegate;
	}
}
