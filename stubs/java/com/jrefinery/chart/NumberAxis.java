/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.NumberAxis: wraps an org.jfree.chart.axis.NumberAxis. */
package com.jrefinery.chart;

public class NumberAxis extends ValueAxis {
	public NumberAxis(String label) {
		super(new org.jfree.chart.axis.NumberAxis(label));
	}

	public void setAutoRangeIncludesZero(boolean flag) {
		((org.jfree.chart.axis.NumberAxis) getDelegate()).setAutoRangeIncludesZero(flag);
	}
}
