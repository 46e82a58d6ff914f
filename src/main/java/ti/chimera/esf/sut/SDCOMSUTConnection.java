/*
 * Connects to the target over a named serial port through javax.comm and stores the port name as a
 * persistent registry node, with COM1 as the default. connectImpl runs the superclass connect,
 * looks up the name, opens the port and passes its output and input streams with a progress
 * indicator to initialize. Failures in the lookup, the open and initialize are each reported
 * through fatalError and rethrown. disconnectImpl closes the port after the superclass
 * disconnects. CommPortMonitor looks up the same name every two seconds and disconnects the
 * connection when the lookup fails.
 */
package ti.chimera.esf.sut;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.sut.thif.THIFSUTConnection;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.Prompt;

/**
 * Communication with the THIF when using a serial computer connection.
 *
 */
public class SDCOMSUTConnection extends THIFSUTConnection implements EventHandlerControl
{

    private CommPort commPort;
    private String commPortName;
    private CommPortIdentifier cpi;

    public SDCOMSUTConnection(Main main, String name) throws RegistryException
    {
        super(main, name);
        Registry r = main.getRegistry();
        r.link(new PersistentNode("COM1", NodeContract.STRING_CONTRACT,
            "Comm Port Name"), regPath("portname"));
    }

    protected void connectImpl() throws Throwable
    {
        super.connectImpl();
        Registry r = main.getRegistry();
        // The name is read on every connect and kept in commPortName, where CommPortMonitor also
        // reads it.
        commPortName = (String) r.resolve(regPath("portname")).getValue();
        try
        {
            // An unknown port name is reported through fatalError and ends the connect.
            cpi = CommPortIdentifier.getPortIdentifier(commPortName);
        }
        catch (NoSuchPortException e)
        {
            main.fatalError(
                new StringBuffer()
                    .append("Unknown Port Name [ ")
                    .append(commPortName).append(" ]\n")
                    .append(e.getMessage()).toString());
            throw e;
        }
        try
        {
            // Opens the port under the owner name "Chimera" and waits up to 2000 milliseconds for
            // another owner to release it before PortInUseException is thrown.
            commPort = cpi.open("Chimera", 2000);
        }
        catch (PortInUseException pe)
        {
            main.fatalError(
                new StringBuffer().append("Port [ ").append(commPortName)
                    .append(" ] in use by another application ")
                    .append(pe.getMessage()).toString());
            throw pe;
        }
        Prompt.Progress p = ((Prompt) main.getRegistry().getService("prompt"))
            .showProgress(new StringBuffer().append("Connecting to ")
                .append(commPortName).toString());
        try
        {
            main.debug(0, new StringBuffer("SDCOMSUTConnection[")
                .append(getName()).append("] opening connection to ")
                .append(commPortName).toString());
            // Nine steps in all; the first is advanced here, before the streams are handed to
            // initialize.
            p.setRange(0, 9);
            p.setValue(p.getValue() + 1);
            initialize(commPort.getOutputStream(), commPort.getInputStream(), p);
        }
        catch (Exception e)
        {
            main.fatalError(
                new StringBuffer()
                    .append("Error: ")
                    .append(e.getMessage()).toString());
            throw e;
        }
        finally
        {
            p.dispose();
        }
    }

    protected void disconnectImpl() throws Throwable
    {
        // The superclass disconnects while the port streams are still open, and only then is the
        // port closed, also when the superclass fails.
        try
        {
            super.disconnectImpl();
        }
        finally
        {
            // The next connect opens a new port object.
            commPort.close();
            commPort = null;
        }
    }

    private static class CommPortMonitor extends Thread
    {

        /**
         * Set and tested only by the monitor thread, once per poll.
         */
        private boolean portNotFound;
        private final SDCOMSUTConnection connection;

        CommPortMonitor(SDCOMSUTConnection connection, String name)
        {
            super(name);
            this.connection = connection;
        }

        public void run()
        {
            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    // Catching the interrupt clears the thread's interrupted status, so the while
                    // test would not stop the loop; returning here is what ends the thread.
                    Thread.sleep(2000);
                }
                catch (InterruptedException ie)
                {
                    return;
                }
                try
                {
                    // We query the device connected to the computer serial port, if we get a name,
                    // remains connected, if not, then disconnect.
                    CommPortIdentifier.getPortIdentifier(connection.commPortName);
                    // A successful lookup means the port still exists; NoSuchPortException marks
                    // it as missing.
                    portNotFound = false;
                }
                catch (NoSuchPortException npe)
                {
                    portNotFound = true;
                }
                if (portNotFound)
                {
                    try
                    {
                        // Exceptions from disconnect are swallowed and polling goes on, so
                        // disconnect is called again every two seconds while the port stays
                        // missing.
                        connection.disconnect();
                    }
                    catch (Throwable t)
                    {
                        // don't care
                    }
                }
            }
        }

    }

}
