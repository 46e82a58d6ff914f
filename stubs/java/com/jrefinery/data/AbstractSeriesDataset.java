/* Stand-in for JFreeChart 0.9's com.jrefinery.data.AbstractSeriesDataset: a series dataset that keeps its change listeners. */
package com.jrefinery.data;

import java.util.Vector;

public abstract class AbstractSeriesDataset {
	private Vector listeners = new Vector();

	protected AbstractSeriesDataset() {
	}

	public abstract int getSeriesCount();

	public abstract String getSeriesName(int series);

	public void addChangeListener(DatasetChangeListener listener) {
		listeners.add(listener);
	}

	protected void notifyListeners(DatasetChangeEvent event) {
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			((DatasetChangeListener) all[i]).datasetChanged(event);
		}
	}
}
