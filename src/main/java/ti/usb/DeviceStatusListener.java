/*
 * Callback interface with one method that receives a DeviceStatusEvent describing a device change.
 */
package ti.usb;

public interface DeviceStatusListener {
	void deviceStatusChanged(DeviceStatusEvent evt);
}
