/*
 * Moves bytes to and from a USB device through native methods in the ti_USBApi library. open must
 * succeed first: it connects and, on a 0 result, initialize sets moduleInitialized; until then
 * read and write return 0 and close does nothing. write splits data into transaction-sized native
 * writes. read first drains bytes left in readBuf by an earlier call, tracked by readPos and
 * readCount, before issuing more native reads.
 */
package ti.usb;

import java.io.IOException;

public class WindowsUSBApi extends USBApi {

    public static final int FAILED_TO_WRITE = -10001;
    public static final int FAILED_TO_READ = -10002;
    private final int DEFAULT_MAX_TRANSACTION_SIZE = 4096;
    //max end point size for write ep
    private final int DEFAULT_MAX_ENDPOINT_SIZE = 64;
    private int max_Read_Transaction_Size = DEFAULT_MAX_TRANSACTION_SIZE;
    private int max_Write_Transaction_Size = DEFAULT_MAX_TRANSACTION_SIZE;
    /**
     * Comes from getWritePacketSize, or is 64 when that reports zero or less; it decides whether
     * write sends a zero-length packet.
     */
    private int max_Write_EndPoint_Size = DEFAULT_MAX_ENDPOINT_SIZE;
    private byte[] readBuf;
    private int readCount = 0, readPos = 0;
    private final String windowsPlatforms[] = {"Windows 2000", "Windows XP", "Windows 98", "Windows Me", "Windows 95", "Windows NT"};
    private final int USB_UNVERIFIED_PLATFORM = 0x00000001;
    private final int USB_UNSUPPORTED_PLATFORM = 0x00000003;
    /**
     * Static, so one native load serves every instance; it is cleared only by a successful
     * System.loadLibrary.
     */
    private static boolean unsatisfiedLinkError = true;
    private boolean moduleInitialized = false;

    public native int connect();

    public native void disconnect();

    public native int writeN(byte[] data, int offset, int length);

    public native int readN(byte[] data, int offset, int length);

    public native boolean isDevicePresent();

    public native int getReadPacketSize();

    public native int getWritePacketSize();

    public int checkOsSupportForUsb() {
        return getWindowsSupportLevelForUsb();
    }

    /**
     * Returns -1 without reconnecting if already initialized, otherwise the connect result; only a
     * 0 result runs initialize.
     */
    public int open() throws IOException {
        int retval = -1;

        loadNativeLibrary();
        if (unsatisfiedLinkError) {
            throw new IOException("Failed to load Windows USB native library...");
        }

        if (moduleInitialized == false) {
            retval = connect();
            if (retval == 0) {
                initialize();
            }
        }
        return retval;
    }

    public void close() throws IOException {
        if (moduleInitialized == true) {
            if (unsatisfiedLinkError) {
                throw new IOException("Failed to load Windows USB native library...");
            }
            disconnect();
            moduleInitialized = false;
        }
    }

    public int write(byte[] buf, int offset, int bufLength) throws IOException {
        int bytesSent = 0;
        if (moduleInitialized == true) {
            if (unsatisfiedLinkError) {
                throw new IOException("Failed to load Windows USB native library...");
            }
            int startOffset = offset;
            int bytesToSend = 0;
            int retVal;

            while (bufLength > 0) {
                //select the min of transaction size and length
                bytesToSend = bufLength < max_Write_Transaction_Size ? bufLength : max_Write_Transaction_Size;
                // Each native call sends at most one transaction and advances by the count writeN
                // reports, so 5000 bytes go as 4096 then 904.
                retVal = writeN(buf, startOffset, bytesToSend);

                if (retVal < 0) {
                    String msg;
                    switch (retVal) {
                        case FAILED_TO_WRITE:
                            msg = "Device Not Properly Initialized/Recognized.";
                            break;

                        default:
                            msg = "Unknown Device Error";
                    }

                    throw new IOException("Failed to write to USB link: " + msg);
                }

                startOffset += retVal;
                bytesSent += retVal;
                bufLength -= retVal;
            }

            // Only the last chunk counts here: one that is a whole multiple of the endpoint size,
            // such as 4096 over 64, is followed by a zero-length packet. Empty input sends one
            // too, since bytesToSend stays 0.
            int remainder = bytesToSend % max_Write_EndPoint_Size;
            if (remainder == 0) {
                //send zero length packet
                writeN(buf, 0, 0);
            }
        }
        return bytesSent;
    }

    /**
     * Loops until len bytes are copied and returns len, or returns 0 if not initialized; surplus
     * bytes stay in readBuf for the next call.
     */
    public int read(byte[] dataBuf, int offset, int len) throws IOException {
        int retval = 0;
        int readLen;
        int copyLen;
        int totalBytesRead = 0;
        if (moduleInitialized == true) {
            if (unsatisfiedLinkError) {
                throw new IOException("Failed to load Windows USB native library...");
            }

            // Leftovers are served first. If they cover len, the native loop is skipped; otherwise
            // all of them are taken and the buffer resets to empty.
            copyLen = (readCount - readPos) >= len ? len : (readCount - readPos);
            /*
             * copy data from the internal buffer if any
             * to the user buffer
             */
            if (copyLen > 0) {
                System.arraycopy(readBuf, readPos, dataBuf, offset, copyLen);
                readPos += copyLen;
                if (readPos == readCount) {
                    readCount = 0;
                    readPos = 0;
                }
                offset += copyLen;
                len -= copyLen;
                totalBytesRead += copyLen;
            }

            // Each pass starts with an empty buffer, so readN fills from index 0; interruption is
            // checked only between native reads.
            while (len > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Read Interrupted...");
                }
                readLen = readN(readBuf, 0, max_Read_Transaction_Size);
                if (readLen < 0) {
                    throw new IOException("USB Read failure: Failed to read from USB device ");
                }
                // For example, len 10 with readN returning 64 copies 10 bytes and leaves readPos
                // 10 and readCount 64, so 54 bytes wait; a return of 0 copies nothing and loops
                // again.
                readCount += readLen;
                copyLen = len >= (readCount - readPos) ? (readCount - readPos) : len;
                if (copyLen > 0) {
                    System.arraycopy(readBuf, readPos, dataBuf, offset, copyLen);
                }
                readPos += copyLen;
                if (readPos == readCount) {
                    readCount = 0;
                    readPos = 0;
                }
                totalBytesRead += copyLen;
                offset += copyLen;
                len -= copyLen;
            }
            retval = totalBytesRead;
        }
        return retval;
    }

    /**
     * Matches os.name exactly: unknown names give 1, 2000 and XP give 4, 98 and Me give 2, and 95
     * and NT give 3.
     */
    private int getWindowsSupportLevelForUsb() {
        String value = System.getProperty("os.name");

        int platformIndex = -1;
        for(int index = 0; index < windowsPlatforms.length; index++) {
            if(value.equals(windowsPlatforms[index])) {
                platformIndex = index;
                break;
            }
        }

        if(platformIndex < 0) {
            //Invalid Windows version
            return USB_UNVERIFIED_PLATFORM;
        }
        
        if(platformIndex > 1) {
            if(platformIndex > 3) {
                return USB_UNSUPPORTED_PLATFORM;
            }
            else {
                return 2;
            }
        }
        else {
            //Windows 2000 or Windows XP
            return 4;
        }
    }

    /**
     * Runs only after connect returns 0; readBuf holds two transactions, though readN is asked for
     * at most one per call.
     */
    private void initialize() throws IOException {
        max_Write_EndPoint_Size = getWritePacketSize();
        if(max_Write_EndPoint_Size <= 0) {
            max_Write_EndPoint_Size = DEFAULT_MAX_ENDPOINT_SIZE;
        }

        readBuf = null;
        readBuf = new byte[2 * max_Read_Transaction_Size];
        readCount = 0;
        readPos = 0;
        moduleInitialized = true;
    }

    static {
        // A failed load here is only recorded, so open retries it and throws IOException if it
        // fails again.
        loadNativeLibrary();
    }

    private static void loadNativeLibrary() {

        if(unsatisfiedLinkError) {
            try {
                System.loadLibrary("ti_USBApi");
                unsatisfiedLinkError = false;
            }
            catch (UnsatisfiedLinkError err) {
                unsatisfiedLinkError = true;
            }
        }
    }
}
