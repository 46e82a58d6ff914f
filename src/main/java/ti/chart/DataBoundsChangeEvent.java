/*
 * Wraps the bounds sent to listeners in a DefaultBoundedRangeModel, with the start as its value
 * and the range as its extent.
 */
package ti.chart;

import javax.swing.DefaultBoundedRangeModel;

public class DataBoundsChangeEvent {
	DefaultBoundedRangeModel dbrm;
	public DataBoundsChangeEvent(DefaultBoundedRangeModel dbrm) {
		this.dbrm = dbrm;
	}
	public DefaultBoundedRangeModel getValue() {
		return dbrm;
	}
}
