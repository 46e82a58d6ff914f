/*
 * Declares serial port operations (open with line settings, close, and byte-range write and read)
 * and picks a platform class at run time. getUARTApi matches the os.name property against a fixed
 * table and loads the named class by reflection.
 */
package ti.uart;

import java.io.IOException;

/**
 * Abstract platform/OS independent for UART API
 */
public abstract class UARTApi
{
    public abstract int open(int comPort, int baudRate, int dataBits, 
        int parity, int stopBits, int flowControl) throws IOException;

    public abstract void close() throws IOException;

    public abstract int write(byte[] buf, int offset, int bufLength
        ) throws IOException;

    public abstract int read(byte[] buf, int offset, int bufLength)
        throws IOException;


    /**
     * Static utility method used to create a platform/OS independent UART link
     * connection (for example, WindowsUARTApi for Windows OS).
     */
    public static UARTApi getUARTApi()
    {
        // Stays null if no entry matches or the matched class fails to load or instantiate; the
        // exception is printed, not thrown.
        UARTApi uartApi = null;
        String osName = System.getProperty("os.name");
        String className = "";
        for(int i=0; i<supportedUARTApiClasses.length; i++)
        {
            // Entries are tried in table order, and the first whose OS text occurs in os.name
            // wins.
            if((className =
                supportedUARTApiClasses[i].classNameForOs(osName)) == null)
                continue;
            try
            {
                Class uartClass = Class.forName(className);
                uartApi = (UARTApi)uartClass.newInstance();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Stops after the first match even if creation failed, so later entries are never
            // tried.
            break;
        }
        return uartApi;
    }
            
    // List of supported UARTApi classes.
    private static final UARTApiClassType[] supportedUARTApiClasses =
    {
        new UARTApiClassType("Windows",
            "ti.uart.WindowsUARTApi"),
        // the driver library ti_UARTApi built for Linux has the same natives
        new UARTApiClassType("Linux",
            "ti.uart.WindowsUARTApi")
    };

    public static final class UARTApiClassType
    {
        private String osName;
        private String className;

        public UARTApiClassType(String osName, String className)
        {
            this.osName = osName;
            this.className = className;
        }

        public String classNameForOs(String osName)
        {
            // Case-sensitive substring test: "Windows 10" matches "Windows", but "linux" would not
            // match "Linux".
            if(osName.indexOf(this.osName) >= 0)
                return className;
            return null;
        }

        public String toString()
        {
            return osName+" : "+className;
        }
    }
}
