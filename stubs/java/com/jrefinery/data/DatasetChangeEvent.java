/* Stand-in for JFreeChart 0.9's com.jrefinery.data.DatasetChangeEvent: tells that a dataset changed. */
package com.jrefinery.data;

public class DatasetChangeEvent extends java.util.EventObject {
	public DatasetChangeEvent(Object source, AbstractSeriesDataset dataset) {
		super(source);
	}
}
