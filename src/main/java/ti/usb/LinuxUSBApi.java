package ti.usb;

/**
 * USB through the driver library ti_USBApi built for Linux, which has the natives of
 * WindowsUSBApi; only the platform check differs.
 */
public class LinuxUSBApi extends WindowsUSBApi {

    /**
     * Supported but untested: the connection warns and goes on.
     */
    public int checkOsSupportForUsb() {
        return 2;
    }
}
