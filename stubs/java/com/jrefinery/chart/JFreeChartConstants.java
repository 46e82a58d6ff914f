/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.JFreeChartConstants: the default title font. */
package com.jrefinery.chart;

public interface JFreeChartConstants {
	java.awt.Font DEFAULT_TITLE_FONT = org.jfree.chart.JFreeChart.DEFAULT_TITLE_FONT;
}
