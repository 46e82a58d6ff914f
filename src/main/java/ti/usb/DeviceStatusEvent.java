/*
 * Wraps an int event type, meant to be DEVICE_ADDED or DEVICE_REMOVED; the constructor stores any
 * int unchecked.
 */
package ti.usb;

public class DeviceStatusEvent {
	public static final int DEVICE_ADDED = 0;
	public static final int DEVICE_REMOVED = 1;
	private int eventType;

	public DeviceStatusEvent(int evtType) {
		eventType = evtType;
	}

	public int getEventType() {
		return eventType;
	}
}
