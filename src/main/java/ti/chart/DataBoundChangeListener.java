/*
 * Receives the data window bounds whenever a bounded dataset reports a change.
 */
package ti.chart;

public interface DataBoundChangeListener {
	public void dataBoundsChangeNotification(DataBoundsChangeEvent dbce);
}
