/* Stand-in for JFreeChart 0.9's com.jrefinery.chart.JFreeChart: wraps an org.jfree JFreeChart. */
package com.jrefinery.chart;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;

public class JFreeChart {
	private org.jfree.chart.JFreeChart delegate;

	public JFreeChart(String title, Font titleFont, XYPlot plot, boolean legend) {
		delegate = new org.jfree.chart.JFreeChart(title, titleFont, plot.getDelegate(), legend);
	}

	/**
	 * The 0.9 chart keeps all its titles in one list: strings become text titles, and the legend
	 * stays the first subtitle.
	 */
	public void setTitles(List titles) {
		List subtitles = new ArrayList();
		if (delegate.getLegend() != null)
			subtitles.add(delegate.getLegend());
		for (int i = 0; i < titles.size(); i++) {
			Object t = titles.get(i);
			subtitles.add(t instanceof Title ? (Title) t : new TextTitle(String.valueOf(t)));
		}
		delegate.setTitle((TextTitle) null);
		delegate.setSubtitles(subtitles);
	}

	org.jfree.chart.JFreeChart getDelegate() {
		return delegate;
	}
}
