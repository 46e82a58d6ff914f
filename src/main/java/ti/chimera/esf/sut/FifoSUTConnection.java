/*
 * Connects to the target through a pair of file paths, by default /dev/rtfifoout for output and
 * /dev/rtfifoin for input, which the constructor stores as persistent registry nodes under this
 * connection. connectImpl runs the superclass connect, reads both paths back, opens the output
 * file before the input file and passes both streams with a progress indicator to initialize.
 * Disconnecting is left entirely to the superclass.
 */
package ti.chimera.esf.sut;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.sut.thif.THIFSUTConnection;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.Prompt;

/**
 * A SUTConnection that makes use of communication served through FIFOS on a
 * the target system.
 *
 */
public class FifoSUTConnection
    extends THIFSUTConnection
    implements EventHandlerControl, VirtualMemorySimulation
{

    public FifoSUTConnection(Main main, String name) throws RegistryException
    {
        super(main, name);
        Registry r = main.getRegistry();
        r.link(new PersistentNode("/dev/rtfifoout", NodeContract.STRING_CONTRACT,
            "the path to the socket/pipe file to write output to"),
            regPath("output file"));
        r.link(new PersistentNode("/dev/rtfifoin", NodeContract.STRING_CONTRACT,
            "the path to the socket/pipe file to read input from"),
            regPath("input file"));
    }

    protected void connectImpl() throws Throwable
    {
        super.connectImpl();
        Registry r = main.getRegistry();
        // Both paths are read again on every connect, so a registry change takes effect at the
        // next connection.
        String outFileName = (String) r.resolve(regPath("output file")).getValue();
        String inFileName = (String) r.resolve(regPath("input file")).getValue();
        // The range 0 to 8 is set here, but only initialize receives the progress to advance it;
        // the finally block disposes it on success and on failure alike.
        Prompt.Progress p = ((Prompt) main.getRegistry().getService("prompt"))
            .showProgress("Connecting to System Under Test");
        p.setRange(0, 8);
        FileOutputStream out = null;
        try
        {
            main.debug(0, new StringBuffer().append("FifoSUTConnection[")
                .append(getName()).append("] opening ").append(outFileName)
                .append(" and ").append(inFileName).toString());
            out = new FileOutputStream(outFileName);
            initialize(out, new FileInputStream(inFileName), p);
        }
        catch (Exception e)
        {
            // Failures are reported through fatalError and rethrown, so connect leaves the
            // connection disconnected. An output FIFO already opened is closed again.
            if (out != null)
                out.close();
            main.fatalError(
                new StringBuffer()
                    .append("Error: ").append(e.getMessage()).toString());
            throw e;
        }
        finally
        {
            p.dispose();
        }
    }

    protected void disconnectImpl() throws Throwable
    {
        super.disconnectImpl();
    }

}
