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

    public static void addDeviceStatusListener(DeviceStatusListener l)
    {
        deviceStatusListeners.addElement(l);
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

    // Pairs of OS name (a substring of os.name) and USBApi class.
    private static final String[] supportedUSBApiClasses =
    {
        "Windows", "ti.usb.WindowsUSBApi",
        "Linux", "ti.usb.LinuxUSBApi"
    };
}
