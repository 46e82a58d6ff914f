/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.HorizontalNumberAxis: a number axis used as the domain axis. */
package com.jrefinery.chart;

public class HorizontalNumberAxis extends NumberAxis {
	public HorizontalNumberAxis(String label) {
		super(label);
	}
}
