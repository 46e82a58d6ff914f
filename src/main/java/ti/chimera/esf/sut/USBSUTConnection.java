/*
 * Connects to a target board over USB by exposing the USB library's read and write calls to the
 * THIF connection as byte streams. A persistent boolean registry setting drives auto connect. Its
 * subscriber calls setAutoConnect, which attaches a device status listener and connects at once if
 * a device is present and no connection exists. connectImpl checks platform support, opens the
 * device through the swing worker service, and then passes a buffered output stream, an input
 * stream and the progress bar to initialize. dispose turns auto connect off and unsubscribes, and
 * disconnectImpl closes the device and logs any failure to close it.
 */
package ti.chimera.esf.sut;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.sut.thif.THIFSUTConnection;
import ti.chimera.registry.Node;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.NodeSubscriber;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.Prompt;
import ti.chimera.service.SwingWorker;
import ti.exceptions.ProgrammingErrorException;
import ti.usb.DeviceStatusEvent;
import ti.usb.DeviceStatusListener;
import ti.usb.USBApi;

/**
 * Both the EventHandlerControl and AutoConnect roles sit on the THIF connection. If no USB library
 * is found, the constructor disposes and returns early, leaving usbApi null.
 */
public class USBSUTConnection extends THIFSUTConnection implements EventHandlerControl, AutoConnect
{
    /**
     * Unit is in bytes
     */
    private final int MAX_DATA_BUFFER_SIZE = 4096;
    /**
     * Set once in the constructor. The nested stream classes read and write through this field
     * directly.
     */
    private USBApi usbApi = null;

    /**
     * Kept so dispose can unsubscribe. It stays null when the constructor returned before
     * subscribing.
     */
    private NodeSubscriber autoConnectSubscriber;
    /**
     * Tracks whether deviceStatusListener is attached. setAutoConnect acts only when the requested
     * value differs, so repeated calls with the same value never add a second listener.
     */
    private boolean autoConnect = false;

    /**
     * Attach the device status listener, which will attempt to connect
     * automatically whenever the device state changes to connected
     */
    private DeviceStatusListener deviceStatusListener = new DeviceStatusListener()
    {
        public void deviceStatusChanged(DeviceStatusEvent evt)
        {
            try {
                switch (evt.getEventType()) {
                    // Only DEVICE_ADDED leads to a connect, unless already connected, as by
                    // setAutoConnect. Every other event type is ignored, and nothing here ever
                    // disconnects.
                    case DeviceStatusEvent.DEVICE_ADDED:
                        if (!isConnected())
                            connect();
                        break;
                    default:
                        break;
                }
            }
            catch (Throwable e) {
                // Any failure from connect, checked or not, is rethrown as an unchecked
                // ProgrammingErrorException.
                throw new ProgrammingErrorException(e);
            }
        }
    };

    /**
     * Holds the result of usbApi.open(). The runnable given to the swing worker writes it, and
     * connectImpl reads it after run returns; 0 means the device opened.
     */
    private int retval;

    public USBSUTConnection(Main main, String name) throws RegistryException
    {
        super(main, name);

        Registry registry = main.getRegistry();

        // Set up the node
        Node autoConnectNode;

        // Starts as false, so auto connect stays off unless the stored value says otherwise.
        autoConnectNode = new PersistentNode(
            Boolean.FALSE,
            NodeContract.BOOLEAN_CONTRACT,
            "Should a connection to the target board be automatically established when the target becomes available?");
        // Linked before the USB check, so the setting exists even when the constructor bails out.
        registry.link(autoConnectNode, regPath("auto connect"));

        usbApi = USBApi.getUSBApi();

        if (usbApi == null) {
            // The connection is disposed before the fatal error is reported, and is not
            // subscribed to the auto connect setting.
            dispose();
            main.fatalError("Failed to find USB library for " +
                System.getProperty("os.name"));
            return;
        }

        // This is for the auto-connection handling...
        registry.subscribeToValue(
            regPath("auto connect"),
            NodeContract.BOOLEAN_CONTRACT,
            autoConnectSubscriber = new NodeSubscriber()
            {
                public void publish(
                    Node node,
                    Object value)
                {
                    // The Boolean contract guarantees the cast. Each published value, including
                    // the initial one, is passed to setAutoConnect.
                    setAutoConnect(((Boolean) value).booleanValue());
                }
            });
    }

    /**
     * Safe to call from the failed constructor path: autoConnect is still false there, so
     * setAutoConnect does nothing, and the subscriber is still null.
     */
    public void dispose() throws RegistryException
    {
        super.dispose();
        // Removes the device status listener, if auto connect added it.
        setAutoConnect(false);

        if (autoConnectSubscriber != null) {
            main.getRegistry().unsubscribeFromValue(autoConnectSubscriber);
        }
    }

    public void setAutoConnect(
        boolean autoConnect)
    {
        // A repeated value is a no-op, so the listener is added or removed only on a real change.
        if (this.autoConnect != autoConnect) {
            if (autoConnect) {

                // Attach the device status listener
                USBApi.addDeviceStatusListener(deviceStatusListener);

                // Try to connect right now...
                if (!isConnected() && usbApi.isDevicePresent()) {
                    try {
                        connect();
                    }
                    catch (Throwable t) {
                        // should never reach here
                        throw new ProgrammingErrorException(t);
                    }
                }
            }
            else {
                // Detach the device status listener
                USBApi.removeDeviceStatusListener(deviceStatusListener);
            }

            // Recorded after the listener has been attached or detached and after any immediate
            // connect attempt.
            this.autoConnect = autoConnect;
        }
    }

    /**
     * Reports whether the USB library currently sees the device, with no check of the connection
     * state.
     */
    protected boolean isDevicePresent()
    {
        return usbApi.isDevicePresent();
    }

    protected void connectImpl() throws Throwable
    {
        super.connectImpl();

        Prompt prompt = (Prompt) main.getRegistry().getService("prompt");

        Prompt.Progress p = prompt.showProgress(
                "Connecting to USB target");
        // Eleven steps in total. This method advances three of them: before the support check,
        // after it, and after open. p is then passed to initialize.
        p.setRange(0, 11);

        // We need to make sure that the OS has support for the USB API
        try {
            p.setValue(p.getValue() + 1);
            // Support levels: 1 (cannot verify) and 3 (unsupported) report a fatal error, 2 shows
            // a warning, and 4 continues silently. Any other value throws.
            switch (usbApi.checkOsSupportForUsb()) {
                case 1:
                    main.fatalError("Cannot verify USB support for this " +
                            "platform.  Please report this to " +
                            "devel-list@lists.example");
                    break;
                case 2:
                    prompt.showWarningMessage("USB has not been tested on " +
                            "this platform");
                    break;
                case 3:
                    main.fatalError("USB is not supported on this platform");
                    break;
                case 4:
                    break;
                default:
                    // The support level is queried a second time to build the message.
                    throw new ProgrammingErrorException(
                            "Unknown USB support level: " +
                            usbApi.checkOsSupportForUsb());
            }
            p.setValue(p.getValue() + 1);

            // The open() operation is run through the swing worker service.
            try {
                ((SwingWorker) main.getRegistry().getService("swing worker")).
                    run(new Runnable()
                {
                    public void run()
                    {
                        try {
                            // open runs on the swing worker. Its result is left in the retval
                            // field for the check below.
                            retval = usbApi.open();
                        }
                        catch (IOException ie) {
                            // -1 makes the nonzero check below fail the connect.
                            retval = -1;
                            main.fatalError(ie.getMessage());
                        }
                    }
                }, "connecting to USB device");
            }
            catch (Throwable e) {
				// A failure to run the task itself is rethrown as a ProgrammingErrorException.
				throw new ProgrammingErrorException(e);
			}

            // Any nonzero result, including the -1 from an IOException, fails the connect before
            // any streams are built.
            if (retval != 0) {
                // The fatal error is reported and the IOException is also thrown, so connect does
                // not continue.
                main.fatalError("Failed to find USB device....");
                throw new IOException("Failed to find USB device....");
            }
            else {
                p.setValue(p.getValue() + 1);
                // Writes are gathered in a buffer of MAX_DATA_BUFFER_SIZE bytes (4096) before each
                // USB write. Reads go straight to the device.
                initialize(
                    new BufferedOutputStream(
                        new USBOutputStream(this),
                        MAX_DATA_BUFFER_SIZE),
                    new USBInputStream(this),
                    p);
            }
        }
        finally {
			// The progress display is closed on every path, including the fatal and exception
			// paths above.
			p.dispose();
		}
    }

    /**
     * The parent's disconnect runs first. The USB device is closed afterwards.
     */
    protected void disconnectImpl() throws Throwable
    {
        super.disconnectImpl();

        try {
            // A failure to close is logged and not rethrown, so disconnect still completes.
            usbApi.close();
        }
        catch (IOException ie) {

            // The stack trace is captured as text so it can be passed to main.debug at level 0.
            CharArrayWriter charArr = new CharArrayWriter();
            ie.printStackTrace(new PrintWriter(charArr));
            main.debug(0, charArr.toString());
        }
    }

    /**
     * Reads go through the owning connection's usbApi. The stream holds no buffer or state of its
     * own.
     */
    static class USBInputStream extends InputStream
    {
        private final USBSUTConnection connection;

        USBInputStream(
            USBSUTConnection connection)
        {
            this.connection = connection;
        }

        public int read() throws IOException
        {
            byte[] read_buf = new byte[1];
            // A result of -1 or 0, no byte read (the device is gone), is the end of the stream.
            if (read(read_buf, 0, 1) <= 0)
                return -1;
            // Masking with 0xFF turns the signed byte into the 0 to 255 range that
            // InputStream.read requires; for example, byte -1 gives 255 rather than -1.
            return ((new Byte(read_buf[0])).intValue() & 0xFF);
        }

        public int read(
            byte[] dataBuf,
            int offset,
            int len) throws IOException
        {
            // Returns whatever count usbApi.read reports. The single-byte read above treats 0 or
            // less as end of stream.
            return connection.usbApi.read(dataBuf, offset, len);
        }
    }

    /**
     * Writes go through the owning connection's usbApi. In connectImpl this stream sits behind a
     * BufferedOutputStream.
     */
    static class USBOutputStream extends OutputStream
    {
        private final USBSUTConnection connection;

        USBOutputStream(
            USBSUTConnection connection)
        {
            this.connection = connection;
        }

        public void write(int data) throws IOException
        {
            byte[] write_buf = new byte[1];
            write_buf[0] = (byte) data;
            // A single byte is sent through the array write. The cast keeps only the low 8 bits of
            // data, as OutputStream.write(int) requires.
            write(write_buf, 0, 1);
        }

        public void write(
            byte[] dataBuf,
            int offset,
            int len) throws IOException
        {
            // Passes the array slice unchanged to usbApi.write.
            connection.usbApi.write(dataBuf, offset, len);
        }
    }
}
