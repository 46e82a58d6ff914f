/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.ValueAxis: wraps an org.jfree.chart.axis.ValueAxis. */
package com.jrefinery.chart;

/**
 * Forwards range settings to a wrapped org.jfree axis.
 */
public abstract class ValueAxis {
	private org.jfree.chart.axis.ValueAxis delegate;

	protected ValueAxis(org.jfree.chart.axis.ValueAxis delegate) {
		this.delegate = delegate;
	}

	public void setRange(double lower, double upper) {
		delegate.setRange(lower, upper);
	}

	public void setAutoRange(boolean auto) {
		delegate.setAutoRange(auto);
	}

	org.jfree.chart.axis.ValueAxis getDelegate() {
		return delegate;
	}
}
