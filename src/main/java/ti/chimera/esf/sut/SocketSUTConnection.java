/*
 * Connection to a target over TCP. The constructor adds port and hostname preferences. connectImpl
 * runs the base setup, opens a java.net.Socket to the stored host and port, and passes its streams
 * and a progress display to initialize. disconnectImpl runs the base teardown and then closes the
 * socket.
 */
package ti.chimera.esf.sut;

import java.io.IOException;
import java.net.UnknownHostException;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.sut.thif.THIFSUTConnection;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.Prompt;

public class SocketSUTConnection extends THIFSUTConnection
    implements
    EventHandlerControl, VirtualMemorySimulation, TimerControl
{
    private java.net.Socket dataSocket;

    public SocketSUTConnection(final Main main, final String name)
            throws RegistryException
    {
        super(main,name);
        final Registry registry = main.getRegistry();
        registry.link(new PersistentNode(new Integer(0),
                NodeContract.NUMBER_CONTRACT, "the port number of the hostbuild"),
                regPath("port"));
        registry.link(new PersistentNode("", NodeContract.STRING_CONTRACT,
                "the hostname of the hostbuild"), regPath("hostname"));
    }

    protected void connectImpl()
        throws Throwable
    {

        // Runs first so routing and the builder exist. If anything below throws, the base connect
        // disposes the routing context.
        super.connectImpl();

        final Registry registry = main.getRegistry();
        int port = ((Integer) registry.resolve(regPath("port")).getValue())
                .intValue();
        String hostname = (String) registry.resolve(regPath("hostname"))
                .getValue();

        final Prompt.Progress p = ((Prompt) main.getRegistry().getService(
                "prompt")).showProgress("Connecting to " + hostname + ":"
                + port);
        try
        {
            main.debug(0, "SocketSUTConnection[" + getName()
                    + "] opening connection to " + hostname + ":" + port);
            // The range is 0 to 9; one step marks the opened socket and the same progress object
            // goes on to initialize.
            p.setRange(0, 9);
            dataSocket = new java.net.Socket(hostname, port);
            p.setValue(p.getValue() + 1);
            initialize(dataSocket.getOutputStream(), dataSocket
                    .getInputStream(), p);
        } catch (UnknownHostException e)
        {
            main.fatalError("Unknown Host: " + e.getMessage());
            throw e;
        } catch (Exception e)
        {
            main.fatalError("Error: " + e.getMessage());
            throw e;
        } finally
        {
            p.dispose();
        }
    }

    protected void disconnectImpl()
        throws Throwable
    {
        super.disconnectImpl();

        // A failure to close is printed but not thrown, so the field is still cleared and
        // disconnect completes.
        try
        {
            dataSocket.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        dataSocket = null;
    }

}
