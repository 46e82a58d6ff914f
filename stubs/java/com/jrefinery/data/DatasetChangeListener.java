/* Stand-in for JFreeChart 0.9's com.jrefinery.data.DatasetChangeListener: told when a dataset changes. */
package com.jrefinery.data;

public interface DatasetChangeListener extends java.util.EventListener {
	void datasetChanged(DatasetChangeEvent event);
}
