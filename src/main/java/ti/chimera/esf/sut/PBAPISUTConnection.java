/*
 * Connects to the target over a serial link through the PBAPI library and runs a listener thread
 * that turns each received packet into a primitive. connectImpl reads the port, baud rate,
 * acknowledged mode, bad-header filtering and logging mode from the registry, configures and
 * connects PBAPI, and creates the Listener, which setConnected starts. The Listener routes each
 * primitive by primProcessingMode through handleIfOtherPrimitive and handleIfLogMsgPrimitive to
 * handlePrimitive. sendLogControlCommands blocks on logControlCnfObj until handlePrimitive sees a
 * LOG_LOG_CONTROL_CNF, and disconnectImpl interrupts the listener before closing PBAPI.
 */
package ti.chimera.esf.sut;

import java.io.IOException;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.event.Primitive;
import ti.chimera.pref.ChoiceNodeContract;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.ConnectionManager;
import ti.chimera.service.Prompt;
import ti.exceptions.InvalidConnectionStateException;
import ti.pbapi.PBAPI;
import ti.pbapi.TargetSap;
import ti.th.prim.LOG_LOG_CONTROL_CNF;
import ti.th.prim.LOG_LOG_CONTROL_REQ;
import ti.th.prim.LOG_MESSAGE_IND;
import ti.th.prim.puf.PrimHdr;

/**
 * Implements communication between chimera and the ARM board through PBAPI.
 *
 */
public class PBAPISUTConnection extends SUTConnection
{

    /**
     * Values of the registry "mode" node. NONE passes on only primitives that are not
     * LOG_MESSAGE_IND, the ONLY modes pass on only the primitives unwrapped from a
     * LOG_MESSAGE_IND, and the BOTH modes pass on both kinds; HANDLED or UNHANDLED sets the flag
     * on unwrapped ones.
     */
    private static final int LOGGED_NONE = 0;
    private static final int LOGGED_ONLY_AS_HANDLED = 1;
    private static final int LOGGED_ONLY_AS_UNHANDLED = 2;
    private static final int LOGGED_BOTH_AS_HANDLED = 3;
    private static final int LOGGED_BOTH_AS_UNHANDLED = 4;

    /**
     * connectImpl overwrites ackdMode, ignoreBadHeader and primProcessingMode from the registry
     * before it creates the listener; the initial mode of -1 matches no case in the listener's
     * switch.
     */
    private boolean ackdMode = true;
    private boolean ignoreBadHeader = false;
    private int primProcessingMode = -1;
    /**
     * Created by connectImpl, started by setConnected, interrupted and dropped by disconnectImpl.
     */
    private Thread listener;
    /**
     * The monitor that a log control request waits on and that a confirmation notifies.
     */
    private Object logControlCnfObj = new Object();
    private Object logControlSyncObj = new Object();

    public PBAPISUTConnection(Main main, String name) throws RegistryException
    {
        super(main, name);
        Registry r = main.getRegistry();
        // The values and the names are listed in the same order, so the value 2,
        // LOGGED_ONLY_AS_UNHANDLED, is shown as "Only As Unhandled".
        Integer[] modes = {
            new Integer(LOGGED_NONE),
            new Integer(LOGGED_ONLY_AS_HANDLED),
            new Integer(LOGGED_ONLY_AS_UNHANDLED),
            new Integer(LOGGED_BOTH_AS_HANDLED),
            new Integer(LOGGED_BOTH_AS_UNHANDLED)
        };
        String[] modeNames = {
            "None",
            "Only As Handled",
            "Only As Unhandled",
            "Both As Handled",
            "Both As Unhandled"
        };
        // Defaults for the first run: port 1, 115200 baud chosen from seven allowed rates,
        // acknowledged mode off, mode Only As Unhandled and bad-header filtering off.
        r.link(new PersistentNode(new Integer(1), NodeContract.NUMBER_CONTRACT,
            "which COMM port"), regPath("COMM port"));
        r.link(new PersistentNode(new Integer(115200),
            new ChoiceNodeContract(new Object[]{
                new Integer(9600), new Integer(14400), new Integer(19200),
                new Integer(28800), new Integer(38400), new Integer(57600),
                new Integer(115200)}), "what baud rate to connect at"),
            regPath("baud rate"));
        r.link(new PersistentNode(Boolean.FALSE, NodeContract.BOOLEAN_CONTRACT,
            "should PBAPI use acknowledged mode"), regPath("acknowledged mode"));
        r.link(new PersistentNode(new Integer(LOGGED_ONLY_AS_UNHANDLED),
            new ChoiceNodeContract(modes, modeNames), "???"), regPath("mode"));
        r.link(new PersistentNode(Boolean.FALSE, NodeContract.BOOLEAN_CONTRACT,
            "should PBAPI ignore packets with bad headers"),
            regPath("ignore bad header"));
    }

    protected void connectImpl() throws Throwable
    {
        super.connectImpl();

        int comPort = 0, baudRate = 0;
        TargetSap[] targetSaps = null;
        Registry r = main.getRegistry();

        // Gather arguments for config, connect, etc...
        comPort = ((Integer) r.resolve(regPath("COMM port")).getValue())
            .intValue();
        baudRate = ((Integer) r.resolve(regPath("baud rate")).getValue())
            .intValue();
        ackdMode = ((Boolean) r.resolve(regPath("acknowledged mode")).getValue())
            .booleanValue();
        ignoreBadHeader = ((Boolean) r.resolve(regPath("ignore bad header")).getValue())
            .booleanValue();
        primProcessingMode = ((Integer) r.resolve(regPath("mode")).getValue())
            .intValue();
        targetSaps = new TargetSap[]{ new TargetSap(5) };

        int rc;
        Prompt.Progress p = ((Prompt) main.getRegistry().getService("prompt"))
            .showProgress("Connecting to target");
        // Three steps: PBAPI configured, PBAPI connected, listener created.
        p.setRange(0, 3);

        // Configure PBAPI
        if ((rc = PBAPI.config(comPort, baudRate)) != PBAPI.OK)
        {
            // The progress is disposed before the fatal error is reported, and the IOException
            // ends connectImpl before PBAPI.connect is tried.
            p.dispose();
            String msg = new StringBuffer().append("PBAPI Configuration Error : ")
                .append(getErrorMsg(rc)).toString();
            main.fatalError(msg);
            throw new IOException(msg);
        }
        p.setValue(p.getValue() + 1);

        // Connect via PBAPI
        if ((rc = PBAPI.connect(null, targetSaps, true)) != PBAPI.OK)
        {
            // A failed connect is reported the same way, and no listener is created for this
            // attempt.
            p.dispose();
            String msg = new StringBuffer().append("PBAPI Connection Failure : ")
                .append(getErrorMsg(rc)).toString();
            main.fatalError(msg);
            throw new IOException(msg);
        }
        p.setValue(p.getValue() + 1);

        // The thread is only constructed here; setConnected starts it, so reading cannot begin
        // before the superclass records the connected state.
        listener = new Listener(this, new StringBuffer().append(getName())
            .append("_listener").toString());
        p.setValue(p.getValue() + 1);
        p.dispose();
    }

    protected void setConnected(boolean connected)
    {
        // A true value needs connectImpl to have created the listener first; the thread starts
        // only after the superclass has stored the new state.
        super.setConnected(connected);
        if (connected)
            listener.start();
    }

    protected void disconnectImpl() throws Throwable
    {
        // Interrupting before PBAPI.disconnect sets the flag that the listener checks when its
        // pending read fails, so the read error caused by the disconnect ends the thread quietly
        // instead of through fatalError.
        if (listener != null)
        {
            listener.interrupt();
            listener = null;
        }
        PBAPI.disconnect();
        super.disconnectImpl();
    }

    public void sendPrimitive(Primitive prim)
    {
        // When ensureConnected throws InvalidConnectionStateException nothing is written and the
        // caller is not told. A write that PBAPI rejects deactivates the connection through the
        // connection manager and then reports a fatal error; no exception reaches the caller in
        // either case.
        try
        {
            ensureConnected(true);
            int rc;
            // ackdMode, read from the registry at connect, selects PBAPI's acknowledged write.
            if ((rc = PBAPI.write(flattenPrimitive(prim), ackdMode)) != PBAPI.OK)
            {
                ((ConnectionManager) main.getRegistry().getService("esf connection mgr"))
                    .deactivateConnection(getName());
                main.fatalError(
                    new StringBuffer().append("PBAPI sendPrimitive Failure : ")
                        .append(getErrorMsg(rc)).toString());
            }
        }
        catch (InvalidConnectionStateException icse)
        {
            // nop
        }
    }

    /**
     * Sends the given log control commands to the target and waits for the confirmation.
     * The array contains a number of command codes and parameter codes.
     *
     * @param logControlCommands an array of command and parameter codes
     */
    public void sendLogControlCommands(long[] logControlCommands)
    {
        // Held across the whole exchange so that a second caller cannot send a request until the
        // first has its confirmation; one notify wakes just one waiter.
        synchronized (logControlSyncObj)
        {
            try
            {
                ensureConnected(true);
                Primitive prim = new LOG_LOG_CONTROL_REQ(0x100, logControlCommands);
                prim.putDestinationNodeId(getNodeId());
                try
                {
                    // The wait has no timeout. It returns only after handlePrimitive sees a
                    // LOG_LOG_CONTROL_CNF, or when this thread is interrupted. The request is
                    // sent while the monitor is held, so a confirmation cannot come before the wait.
                    synchronized (logControlCnfObj)
                    {
                        sendPrimitive(prim);
                        logControlCnfObj.wait();
                    }
                }
                catch (InterruptedException ie)
                {
                    // An interrupt abandons the wait and shows an error prompt; catching the
                    // exception leaves the thread's interrupted status cleared.
                    Registry r = main.getRegistry();
                    ((Prompt) r.getService("prompt")).showErrorMessage(
                        new StringBuffer().append("[").append(getName())
                            .append("] Error while sending log control request...")
                            .toString());
                }
            }
            catch (InvalidConnectionStateException icse)
            {
                // nop
            }
        }
    }

    // Provide responses to PBAPI error codes
    private static String getErrorMsg(int errorCode)
    {
        //use a switch statement to sort the value into
        //one of the possible responses, then return that
        //message as a string
        String msg = "";
        // Shared by connect, write and listener failures; a code outside the listed cases yields
        // "Unknown ErrorCode : " followed by the number.
        switch (errorCode)
        {
            case PBAPI.SETUP_FAILURE:
                msg = "Failed to initialize serial port";
                break;
            case PBAPI.INVALID_SAP:
                msg = "Invalid SAP";
                break;
            case PBAPI.LINK_FAILURE:
                msg = "Serial link failure";
                break;
            case -20004:
                msg = "No data available";
                break;
            case PBAPI.WRITE_QUEUE_FULL:
                msg = "write queue full.";
                break;
            case PBAPI.ALREADY_CONNECTED:
                msg = "Issuing connection request while the connection has already been established";
                break;
            case PBAPI.NOT_CONNECTED:
                msg = "Serial connection broken / not established. ";
                break;
            case PBAPI.CONNECTION_PENDING:
                msg = "Invoking a connection request while a previous connection request is still pending";
                break;
            case PBAPI.BAD_WRITE_PARAMETER:
                msg = "Invalid parameter. ";
                break;
            default:
                msg = new StringBuffer().append("Unknown ErrorCode : ")
                    .append(String.valueOf(errorCode)).toString();
                break;
        }
        return msg;
    }

    public void handlePrimitive(Primitive prim)
    {
        // Confirmations go only to a waiting log control request and never reach the superclass;
        // if no thread is waiting, the notify has no effect.
        if (prim instanceof LOG_LOG_CONTROL_CNF)
        {
            synchronized (logControlCnfObj)
            {
                logControlCnfObj.notify();
            }
        }
        else
        {
            super.handlePrimitive(prim);
        }
    }

    private void handleIfLogMsgPrimitive(Primitive prim, boolean handled)
    {
        // The logged primitive's bytes are rebuilt by manufacturePrimitive, and the rebuilt
        // primitive, not the log message, is passed on with the time stamp, sequence number and
        // handled flag taken from the log message.
        if (prim instanceof LOG_MESSAGE_IND)
        {
            LOG_MESSAGE_IND logMsg;
            logMsg = (LOG_MESSAGE_IND) prim;
            int[] raw = logMsg.getLoggedPrimData();
            // The cast keeps only the low 8 bits of each int, so 0x1A5 becomes the byte 0xA5.
            byte[] buf = new byte[raw.length];
            for (int i = 0; i < buf.length; i++)
                buf[i] = (byte) raw[i];
            prim = manufacturePrimitive(buf);

            // Extract 5 bytes of time stamp and store it into timeStamp variable;
            // and 3 bytes of sequence number stored into sequenceNumber variable
            int[] timeStampData = logMsg.getTimeStampData();
            int[] sequenceNumberData = logMsg.getSequenceNumberData();
            // Big-endian 40-bit value: bytes 01 02 03 04 05 give 0x0102030405. The first two bytes
            // are widened to long, because an int shift by 32 shifts by 0 and an int shifted by 24
            // can turn negative and sign-extend.
            long timeStamp = ((long) (timeStampData[0] & 0xff) << 32)
                | ((long) (timeStampData[1] & 0xff) << 24)
                | ((timeStampData[2] & 0xff) << 16)
                | ((timeStampData[3] & 0xff) << 8)
                | (timeStampData[4] & 0xff);
            // 24-bit big-endian value: bytes 0A 0B 0C give 0x0A0B0C.
            int sequenceNumber = ((sequenceNumberData[0] & 0xff) << 16)
                | ((sequenceNumberData[1] & 0xff) << 8)
                | (sequenceNumberData[2] & 0xff);
            ((PrimHdr) prim).putTimeStamp(timeStamp);
            ((PrimHdr) prim).putSequenceNumber(sequenceNumber);
            ((PrimHdr) prim).putPrimitiveHandled(handled);
            // The call goes through this class's override, so the rebuilt primitive is tested for
            // a confirmation before it reaches the superclass.
            handlePrimitive(prim);
        }
    }

    private void handleIfOtherPrimitive(Primitive prim)
    {
        // Primitives not wrapped in a log message come with no time stamp or sequence number from
        // the target, so both are set to zero and the primitive is marked not handled.
        if (!(prim instanceof LOG_MESSAGE_IND))
        {
            ((PrimHdr) prim).putTimeStamp(0L);
            ((PrimHdr) prim).putSequenceNumber(0);
            ((PrimHdr) prim).putPrimitiveHandled(false);
            handlePrimitive(prim);
        }
    }

    /**
     * Reads from PBAPI until it is interrupted or a read fails, rebuilding and routing one
     * primitive per successful read.
     */
    private static class Listener extends Thread
    {

        private final PBAPISUTConnection connection;

        Listener(PBAPISUTConnection connection, String name)
        {
            super(name);
            this.connection = connection;
        }

        public void run()
        {
            try
            {
                // One buffer of the largest primitive size is reused, and it is zeroed before each
                // read so that bytes left from a longer earlier primitive do not trail a shorter
                // one.
                byte[] buf = new byte[PBAPI.MAX_PRIM_LENGTH];
                while (!Thread.currentThread().isInterrupted())
                {
                    for (int i = 0; i < buf.length; i++)
                        buf[i] = 0;
                    // A negative result is an error; zero means nothing was read and the loop
                    // reads again.
                    int rc = PBAPI.read(null, buf);
                    if (rc < 0)
                    {
                        // We purposely break our connection to the SUT
                        // during shutdown, so don't report it as
                        // fatal.  That would cause another shutdown,
                        // and re-enter this shutdown code which is
                        // already in the process of shutting down.
                        // In fact, a normal shutdown will give this
                        // error, so don't behave badly.
                        if (Thread.currentThread().isInterrupted()) return;

                        connection.main.fatalError(
                            new StringBuffer().append("PBAPI read failure : ")
                                .append(getErrorMsg(rc)).toString());
                        return;
                    }
                    else if (rc > 0)
                    {
                        // Sometimes, especially on the ARM, junk data is sent
                        // thru as zeros.  Ignore this if configured to do so.
                        if (connection.ignoreBadHeader && (buf[0] != (byte) 0xa0))
                        {
                            // With filtering on, a packet whose first byte is not 0xa0 is dropped;
                            // with filtering off, every packet is decoded.
                            connection.main.debug(1,
                                "PBAPISUTConnection: bogus header, ignoring corrupted data");
                            continue;
                        }
                        Primitive prim = connection.manufacturePrimitive(buf);
                        // Confirmations skip the mode switch, so a waiting log control request is
                        // released whatever mode is set.
                        if (prim instanceof LOG_LOG_CONTROL_CNF)
                        {
                            connection.handlePrimitive(prim);
                        }
                        else
                        {
                            // In the BOTH modes only one helper acts on a given primitive, because
                            // one takes only LOG_MESSAGE_IND and the other takes everything else.
                            switch (connection.primProcessingMode)
                            {
                                // Handled log handling options
                                case LOGGED_NONE:
                                    connection.handleIfOtherPrimitive(prim);
                                    break;
                                case LOGGED_ONLY_AS_HANDLED:
                                    connection.handleIfLogMsgPrimitive(prim, true);
                                    break;
                                case LOGGED_ONLY_AS_UNHANDLED:
                                    connection.handleIfLogMsgPrimitive(prim, false);
                                    break;
                                case LOGGED_BOTH_AS_HANDLED:
                                    connection.handleIfOtherPrimitive(prim);
                                    connection.handleIfLogMsgPrimitive(prim, true);
                                    break;
                                case LOGGED_BOTH_AS_UNHANDLED:
                                    connection.handleIfOtherPrimitive(prim);
                                    connection.handleIfLogMsgPrimitive(prim, false);
                                    break;
                            }
                        }
                    }
                }
            }
            finally
            {
                // Runs on every exit, including the quiet return after disconnectImpl's interrupt,
                // so the connection manager deactivates this connection whenever the listener
                // stops.
                connection.main.debug(1,
                    "PBAPISUTConnection: listener thread exiting");
                ((ConnectionManager) connection.main.getRegistry().getService("esf connection mgr"))
                    .deactivateConnection(connection.getName());
            }
        }

    }

}
