/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.ChartPanel: the org.jfree panel showing the wrapped chart. */
package com.jrefinery.chart;

public class ChartPanel extends org.jfree.chart.ChartPanel {
	public ChartPanel(JFreeChart chart) {
		super(chart.getDelegate());
	}
}
