/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.VerticalNumberAxis: a number axis used as the range axis. */
package com.jrefinery.chart;

public class VerticalNumberAxis extends NumberAxis {
	public VerticalNumberAxis(String label) {
		super(label);
	}
}
