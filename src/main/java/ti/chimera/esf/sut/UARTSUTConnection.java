/*
 * Connection to a target over a serial port. The constructor links six persistent choice
 * preferences (port, baud rate, data bits, parity, stop bits and flow control) and loads the UART
 * library. connectImpl runs the base setup, reads those choices, opens the port through uartApi,
 * and passes java.io adapters over uartApi to the inherited initialize; disconnectImpl runs the
 * base teardown and then closes the port. The nested streams only forward byte reads and writes to
 * the owner's uartApi.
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
import ti.chimera.pref.ChoiceNodeContract;
import ti.chimera.registry.NodeSubscriber;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.Prompt;
import ti.uart.UARTApi;

public class UARTSUTConnection extends THIFSUTConnection implements EventHandlerControl
{

    /**
     * These integers are the values stored in the preferences and passed unchanged to
     * uartApi.open; each choice node pairs them by position with its display labels.
     */
    private static final int PORT_ID_COM1 = 0;

    private static final int PORT_ID_COM2 = 1;

    private static final int PORT_ID_COM3 = 2;

    private static final int PARITY_NONE = 0;

    private static final int PARITY_EVEN = 1;

    private static final int PARITY_ODD = 2;

    private static final int PARITY_SPACE = 3;

    private static final int STOP_BITS_1 = 0;

    private static final int STOP_BITS_2 = 1;

    private static final int FLOW_CONTROL_NONE = 0;

    private static final int FLOW_CONTROL_RTS = 1;

    private static final int FLOW_CONTROL_DTR = 2;

    private static final int FLOW_CONTROL_XOFF = 3;

    /**
     * Null if UARTApi.getUARTApi found no library; it is used in connectImpl, in disconnectImpl
     * and by both stream adapters.
     */
    private UARTApi uartApi = null;

    private NodeSubscriber autoConnectSubscriber;

    /**
     * Holds the result of the last open, set to -1 when open throws.
     */
    private int retval;

    public UARTSUTConnection(final Main main, final String name) throws RegistryException
    {
        super(main, name);
        final Registry registry = main.getRegistry();
        // Values 0 to 2 shown as COM1 to COM3, starting at PORT_ID_COM1.
        registry.link(
                new PersistentNode(new Integer(PORT_ID_COM1),
                        new ChoiceNodeContract(new Object[]
                        { new Integer(PORT_ID_COM1), new Integer(PORT_ID_COM2), new Integer(PORT_ID_COM3) }, new Object[]
                        { new String("COM1"), new String("COM2"), new String("COM3") }), "which COM port"),
                regPath("COM port"));
        // No label array is given, so the rates are the choices as they are; the node starts at
        // 115200.
        registry.link(
                new PersistentNode(new Integer(115200), new ChoiceNodeContract(new Object[]
                { new Integer(9600), new Integer(14400), new Integer(19200), new Integer(28800), new Integer(38400),
                        new Integer(57600), new Integer(115200) }), "what baud rate to connect at"),
                regPath("baud rate"));
        registry.link(new PersistentNode(new Integer(8), new ChoiceNodeContract(new Object[]
        { new Integer(5), new Integer(6), new Integer(7),
                new Integer(8) }), "how many data bits per character"), regPath("data bits"));
        registry.link(new PersistentNode(new Integer(PARITY_NONE), new ChoiceNodeContract(new Object[]
        { new Integer(PARITY_NONE), new Integer(PARITY_EVEN), new Integer(PARITY_ODD), new Integer(PARITY_SPACE) },
                new Object[]
                { new String("NONE"), new String("EVEN"), new String("ODD"), new String("SPACE") }),
                "what type of parity"), regPath("parity"));
        registry.link(new PersistentNode(new Integer(STOP_BITS_1), new ChoiceNodeContract(new Object[]
        { new Integer(STOP_BITS_1), new Integer(STOP_BITS_2) }, new Object[]
        { new String("1"), new String("2") }), "how many stop bits per character"), regPath("stop bits"));
        registry.link(new PersistentNode(new Integer(FLOW_CONTROL_NONE), new ChoiceNodeContract(new Object[]
        { new Integer(FLOW_CONTROL_NONE), new Integer(FLOW_CONTROL_RTS), new Integer(FLOW_CONTROL_DTR),
                new Integer(FLOW_CONTROL_XOFF) }, new Object[]
        { new String("NONE"), new String("RTS"), new String("DTR"), new String("XOFF") }),
                "what type of flow control"), regPath("flow control"));

        // If no library is found, dispose unlinks the preferences linked above and fatalError
        // reports the os.name system property.
        uartApi = UARTApi.getUARTApi();
        if(uartApi == null) {
            dispose();
            main.fatalError("Failed to find UART library for " +  System.getProperty("os.name"));
        }

    }

    /**
     * Only delegates to the base dispose, which removes the whole preference directory for this
     * name.
     */
    public void dispose() throws RegistryException
    {
        super.dispose();
    }

    protected void connectImpl() throws Throwable
    {

        // Runs first so routing and the builder exist; a throw below makes the base connect
        // dispose the routing context.
        super.connectImpl();

        int comPort = 0;
        int baudRate = 0;
        int dataBits = 0;
        int stopBits = 0;
        int parity = 0;
        int flowControl = 0;

        final Registry registry = main.getRegistry();

        // Each setting is read at connect time, so a change to it takes effect on the next
        // connect.
        comPort = ((Integer) registry.resolve(regPath("COM port")).getValue()).intValue();

        baudRate = ((Integer) registry.resolve(regPath("baud rate")).getValue()).intValue();
        dataBits = ((Integer) registry.resolve(regPath("data bits")).getValue()).intValue();
        stopBits = ((Integer) registry.resolve(regPath("stop bits")).getValue()).intValue();
        parity = ((Integer) registry.resolve(regPath("parity")).getValue()).intValue();
        flowControl = ((Integer) registry.resolve(regPath("flow control")).getValue()).intValue();

        final Prompt.Progress p = ((Prompt) main.getRegistry().getService("prompt")).showProgress("Connecting to UART target");

        // The range is 0 to 10, with one step before open and one after it; the same progress
        // object then goes to initialize.
        p.setRange(0, 10);

        try
        {
            p.setValue(p.getValue() + 1);

            try
            {
                // A negative return means the port could not be opened. Either that or an
                // IOException is reported and ends the connect.
                retval = uartApi.open(comPort, baudRate, dataBits, parity, stopBits, flowControl);
            }
            catch (IOException ie)
            {
                // The exception is reported and rethrown, so connect() passes it to its caller.
                retval = -1;
                main.fatalError(ie.getMessage());
                throw ie;
            }

            // A negative result becomes an IOException, so this path ends the connect in the same
            // way as an exception thrown by open; finally closes the progress display either way.
            if(retval < 0)
            {
                main.fatalError("Failed to find UART device....");
                throw new IOException("Failed to find UART device....");
            }

            p.setValue(p.getValue() + 1);

            // Output is buffered, so bytes reach uartApi.write only when the buffer fills or is
            // flushed; input is not buffered, so each read goes to the driver.
            initialize(new BufferedOutputStream(new UARTOutputStream(this)), new UARTInputStream(this), p);
        }
        finally
        {
            p.dispose();
        }
    }

    protected void disconnectImpl() throws Throwable
    {
        super.disconnectImpl();

        try
        {
            // A failure to close is written to the debug log at level 0 as stack trace text, not
            // thrown, so disconnect still completes.
            uartApi.close();
        }
        catch (IOException ie)
        {
            CharArrayWriter charArr = new CharArrayWriter();
            ie.printStackTrace(new PrintWriter(charArr));
            main.debug(0, charArr.toString());
        }
    }

    /**
     * Reads through the owner's uartApi field at each call, so it needs the port that connectImpl
     * opened.
     */
    static class UARTInputStream extends InputStream
    {

        private final UARTSUTConnection owner;

        UARTInputStream(UARTSUTConnection owner)
        {
            this.owner = owner;
        }

	/**
	 * Single-byte read built on the bulk read. For example, a received 0xFF returns 255 rather
	 * than -1, and a driver result of -1 or 0, no byte read, is the end of the stream.
	 */
	public int read() throws IOException
	{
	    byte[] read_buf = new byte[1];
	    if (read(read_buf, 0, 1) <= 0)
	        return -1;
	    return ((new Byte(read_buf[0])).intValue()) & 0xFF; // convert to intValue and mask off the sign bits.
	}

	public int read(byte[] dataBuf, int offset, int len) throws IOException
        {
	    // The driver's result is returned as it is, so its byte count and any end-of-stream value
	    // reach the caller directly.
	    return owner.uartApi.read(dataBuf, offset, len);
        }
    };

    static class UARTOutputStream extends OutputStream
    {
		private final UARTSUTConnection owner;

        UARTOutputStream(UARTSUTConnection owner)
        {
			this.owner = owner;
        }

	/**
	 * The cast keeps the low 8 bits, e.g. 0x1FF is sent as byte 0xFF, as OutputStream requires.
	 */
	public void write(int data) throws IOException
	{
	    byte[] write_buf = new byte[1];
	    write_buf[0] = (byte)data;
	    write(write_buf, 0, 1);
	}

		public void write(byte[] dataBuf, int offset, int len) throws IOException
		{
			// Each bulk write goes straight to the driver; buffering comes only from the
			// BufferedOutputStream that wraps this stream in connectImpl.
			owner.uartApi.write(dataBuf, offset, len);
		}

    };

}
