/* Stand-in for JFreeChart 0.9's com.jrefinery.data.DatasetChangeEvent: names the dataset that changed. */
package com.jrefinery.data;

public class DatasetChangeEvent extends java.util.EventObject {
	private AbstractSeriesDataset dataset;

	public DatasetChangeEvent(Object source, AbstractSeriesDataset dataset) {
		super(source);
		this.dataset = dataset;
	}

	public AbstractSeriesDataset getDataset() {
		return dataset;
	}
}
