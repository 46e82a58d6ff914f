package ti.usb;

import java.io.IOException;
import java.util.Vector;

/**
 * Abstract platform/OS independent USB API
 */
public abstract class USBApi
{
    public abstract int open() throws IOException;

    public abstract void close() throws IOException;

    public abstract int write(byte[] buf, int offset, int bufLength)
        throws IOException;

    public abstract int read(byte[] buf, int offset, int bufLength)
        throws IOException;

    public abstract boolean isDevicePresent();

    /**
     * 1 = cannot verify, 2 = untested, 3 = unsupported, 4 = supported.
     */
    public abstract int checkOsSupportForUsb();

    private static final Vector deviceStatusListeners = new Vector();

    private static Thread deviceMonitor;

    /**
     * While listeners are added, a thread asks about once a second whether the device is
     * present and tells them when it comes and goes.
     */
    public static void addDeviceStatusListener(DeviceStatusListener l)
    {
        synchronized (deviceStatusListeners)
        {
            deviceStatusListeners.addElement(l);
            if (deviceMonitor == null)
            {
                deviceMonitor = new DeviceMonitor();
                deviceMonitor.start();
            }
        }
    }

    public static void removeDeviceStatusListener(DeviceStatusListener l)
    {
        deviceStatusListeners.removeElement(l);
    }

    /**
     * Static utility method used to create a platform/OS independent USB link
     * connection (for example, WindowsUSBApi for Windows OS); null when no
     * entry matches os.name or its class fails to load.
     */
    public static USBApi getUSBApi()
    {
        String osName = System.getProperty("os.name");
        for(int i=0; i<supportedUSBApiClasses.length; i+=2)
        {
            if(osName.indexOf(supportedUSBApiClasses[i]) < 0)
                continue;
            try
            {
                return (USBApi)Class.forName(supportedUSBApiClasses[i+1]).newInstance();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            break;
        }
        return null;
    }

    /**
     * Fires DEVICE_ADDED or DEVICE_REMOVED to the listeners on each change of
     * isDevicePresent(), and ends when no listener is left.
     */
    private static class DeviceMonitor extends Thread
    {
        DeviceMonitor()
        {
            super("USB device monitor");
            setDaemon(true);
        }

        public void run()
        {
            USBApi api = getUSBApi();
            boolean present = api.isDevicePresent();
            for (;;)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                Vector listeners;
                synchronized (deviceStatusListeners)
                {
                    if (deviceStatusListeners.isEmpty())
                    {
                        deviceMonitor = null;
                        return;
                    }
                    listeners = new Vector(deviceStatusListeners);
                }
                if (api.isDevicePresent() != present)
                {
                    present = !present;
                    DeviceStatusEvent evt = new DeviceStatusEvent(present ?
                        DeviceStatusEvent.DEVICE_ADDED : DeviceStatusEvent.DEVICE_REMOVED);
                    for (int i = 0; i < listeners.size(); i++)
                        ((DeviceStatusListener) listeners.get(i)).deviceStatusChanged(evt);
                }
            }
        }
    }

    // Pairs of OS name (a substring of os.name) and USBApi class.
    private static final String[] supportedUSBApiClasses =
    {
        "Windows", "ti.usb.WindowsUSBApi",
        "Linux", "ti.usb.LinuxUSBApi"
    };
}
