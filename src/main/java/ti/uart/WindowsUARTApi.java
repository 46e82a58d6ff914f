package ti.uart;

import java.io.IOException;

/**
 * Windows specific UART API
 */
public class WindowsUARTApi extends UARTApi
{
    /**
     * LinkLayerError Code  = LL_NOT_READY
     * <br> Description = Link Layer Not Ready Return Code
     */
    public static final int LL_NOT_READY = -1;

    /**
     * LinkLayerError Code  = LL_READY
     * <br> Description = Link Layer Ready Return Code
     */
    public static final int LL_READY = 1;

    // Flag to indicate if native library to be loaded has not been found
    private static boolean unsatisfiedLinkError = true;
    private boolean moduleInitialized = false;
    private boolean isStatusChangeWakeUp = false;

    /**
     * A load failure is caught and recorded in unsatisfiedLinkError, so the class still loads and
     * instantiates without the library.
     */
    static
    {
        loadNativeLibrary();
    }

    /**
     * Native method to initialize the UART COM port
     * @param comPort UART COM port
     * @param baudRate The baud rate
     * @param dataBits The number of data bits
     * @param parity The parity
     * @param stopBits The number of stop bits
     * @param flowControl Setting of flow control
     * @return {@link #LL_READY LL_READY} on success or LinkLayerError on failure
     */
    public native int connect(int comPort, int baudRate, int dataBits,
        int parity, int stopBits, int flowControl);

    /**
     * Native method to terminate the connection of the UART COM port
     */
    public native void disconnect();

    /**
     * Native method to write data to UART COM port
     * @param buf The buffer to write.
     * @param offset The starting offset within the data.
     * @param bufLength The length of data to write.
     * @return The number of bytes written on success or LinkLayerError on failure.
     */ 
    public native int writeN(byte[] buf, int offset, int bufLength);

    /**
     * Native method to read data from UART COM port
     * @param buf The buffer to read into.
     * @param offset The starting offset within the data.
     * @param bufLength The length of data to read.
     * @return The number of bytes read on success or LinkLayerError on failure.
     */
    public native int readN(byte[] buf, int offset, int bufLength);


    /**
     * Wrapper for open()
     * @throws IOException If the necessary library could not be linked.
     */
    public synchronized int open(
        int comPort, int baudRate, int dataBits, int parity,
        int stopBits, int flowControl) throws IOException
    {
        int status = LL_NOT_READY;
        // An already initialized port is left alone and LL_NOT_READY is returned.
        if(!moduleInitialized)
        {
            // Retried on every open, so a library missing at class load can still be picked up.
            loadNativeLibrary();
            if(unsatisfiedLinkError)
            {
                throw new IOException(
                    "Failed to load Windows UART native library...");
            }
            status =
                connect(comPort, baudRate, dataBits, parity, stopBits, 
                flowControl);
            if(status == LL_READY)
            {
                try
                {
                    boolean timeOut = false;
                    // Waits for changeStatus(true) to set moduleInitialized. A wait that returns
                    // without isStatusChangeWakeUp set, such as the 60 s timeout, ends the loop;
                    // the flag is cleared first, since an earlier open may have set it.
                    // open is synchronized, so wait() holds the monitor changeStatus notifies on.
                    isStatusChangeWakeUp = false;
                    while((!moduleInitialized) && !timeOut)
                    {
                        wait(60000);//wait for 1 minute
                        timeOut = !isStatusChangeWakeUp;
                    }
                    // Still not initialized after waiting, so the call reports LL_NOT_READY. The
                    // port that connect opened is disconnected here, since close() skips a port
                    // that is not initialized.
                    if(!moduleInitialized)
                    {
                        disconnect();
                        status = LL_NOT_READY;
                    }
                }
                catch(InterruptedException e)
                {
                    status = LL_NOT_READY;
                    disconnect();
                    moduleInitialized = false;
                }
            }
        }
        return status;
    }

    public void close() throws IOException
    {
        // Disconnects only while moduleInitialized is set, and clears it afterwards.
        if(moduleInitialized)
        {
            if(unsatisfiedLinkError)
            {
                throw new IOException(
                    "Failed to load Windows UART native library...");
            }
            disconnect();
            moduleInitialized = false;
        }
    }

    public int write(byte[] buf, int offset, int bufLength) throws IOException
    {
        if(moduleInitialized)
        {
            if(unsatisfiedLinkError)
            {
                throw new IOException(
                    "Failed to load Windows UART native library...");
            }
            int retVal = writeN(buf, offset, bufLength);
            // Negative native results become IOException; only -1 has a known message.
            if(retVal < 0)
            {
                String msg;
                switch(retVal)
                {
                    case LL_NOT_READY:
                        msg = "Link Layer Not Ready";
                        break;
                    default:
                        msg = "Unknown LinkLayer Error";
                        break;
                }
                throw new IOException(
                    "Failed to write to UART link: " + msg);
            }
            return retVal;
        }
        // Before initialization nothing is written and -1 is returned instead of an exception, so
        // callers must check for negative results.
        return LL_NOT_READY;
    }
    /**
     * Wrapper for read()
     * @throws IOException If the necessary library could not be linked.
     */
    public int read(byte[] dataBuf, int offset, int len) throws IOException
    {
        if(moduleInitialized)
        {
            if(unsatisfiedLinkError)
            {
                throw new IOException(
                    "Failed to load Windows UART native library...");
            }

            int totalBytesRead  = readN(dataBuf, offset, len);
            if (totalBytesRead < 0)
            {
                String msg;
                switch(totalBytesRead)
                {
                    case LL_NOT_READY:
                        msg = "Link Layer Not Ready"; 
                        break;
                    default:
                        msg = "Unknown LinkLayer Error"; 
                        break;
                }
                throw new IOException("Failed to read from UART link: "+msg);
            }
            return totalBytesRead;
        }
        return LL_NOT_READY;
    }
    /**
     * Loads the native library <code>ti_UARTApi</code> needed by the
     * native methods and records in <code>unsatisfiedLinkError</code>
     * whether loading failed.
     */
    private static void loadNativeLibrary()
    {
        try
        {
            System.loadLibrary("ti_UARTApi");
            unsatisfiedLinkError = false;
        }
        catch(UnsatisfiedLinkError e)
        {
            unsatisfiedLinkError = true;
        }
    }
    public synchronized void changeStatus(boolean status)
    {
        // Synchronized on the same monitor as open, so notifyAll wakes a thread waiting there.
        // false only clears moduleInitialized, after which write and read return LL_NOT_READY and
        // close skips disconnect.
        if(status)
        {
            this.moduleInitialized = true;
            this.isStatusChangeWakeUp = true;
            notifyAll();
        }
        else
        {
            this.moduleInitialized = false;
        }
    }
}
