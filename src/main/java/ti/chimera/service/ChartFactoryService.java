package ti.chimera.service;

import ti.chart.AbstractChart;
import ti.chart.TimeIntervalXYDataset;
import ti.chart.XYChart;
import ti.chart.XYChartDataset;
import ti.chimera.Service;

/**
 * The "chart factory" service: builds the charts that views such as
 * {@link ti.observable.Graph} draw into.
 */
public class ChartFactoryService extends Service {
	/**
	 * An XY chart whose x values are the arrival times of the rows, shown as
	 * seconds since the first one; the given x values are ignored.
	 */
	public static final int OFFSET_XY_CHART = 1;

	public ChartFactoryService() {
		super("chart factory");
	}

	/**
	 * @param type the kind of chart, OFFSET_XY_CHART
	 * @param title the chart's title
	 * @param legends the name of each series
	 * @param xPlotValues the number of x values of a row
	 * @param yPlotValues the number of y values of a row, one per series
	 */
	public AbstractChart createChart(int type, String title, String[] legends, int xPlotValues, int yPlotValues) {
		if (type != OFFSET_XY_CHART) {
			throw new IllegalArgumentException("unknown chart type " + type);
		}
		return new XYChart(legends, title, xPlotValues, yPlotValues) {
			protected XYChartDataset createDataset(String[] names, int x, int y) {
				return new TimeIntervalXYDataset(names, x, y, true);
			}
		};
	}
}
