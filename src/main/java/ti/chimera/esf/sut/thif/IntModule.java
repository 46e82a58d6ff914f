/*
 * Sends interrupt indications to the SUT as THIF module 3. doConnect stores the output stream and
 * registers the single command. sendInterrupt writes that command. doDisconnect clears the stream,
 * so later sends return at once.
 */
package ti.chimera.esf.sut.thif;

import java.io.IOException;
import java.util.Map;

import ti.io.BetterDataOutputStream;

/**
 * Class to handle the Interrupt Module for THIF.
 */
public class IntModule extends Module
{
    private BetterDataOutputStream dout;

    public IntModule(
        THIFSUTConnection thif)
    {
        super(3, thif);
    }

    public void doConnect(
        BetterDataOutputStream dout,
        Map attr)
    {
        this.dout = dout;

        thif.registerCommand(INTERRUPT_INDICATION);
    }

    public void doDisconnect()
    {
        this.dout = null;
    }

    /**
     * Sends an interrupt indication command to the SUT.
     *
     * @param interrupt the interrupt number
     */
    public void sendInterrupt(int interrupt)
    {
        if (dout == null) {
            return; //happens!
        }
        try {
            synchronized (dout) {
                // Once an Exit command has been sent, no further frames are written.
                if (thif.hasSentExitCmd()) { return; }
                // The header announces a 2-byte payload: the unsigned short interrupt number
                // written next.
                thif.writeHeader(dout, INTERRUPT_INDICATION, 2);
                dout.writeUShort(interrupt);
                dout.flush();
            }
        }
        catch (NullPointerException e) {
          return;
        }
        catch (IOException e) {
            thif.handleIOException(e);
        }
    }

    private Command INTERRUPT_INDICATION = new Command(0, "INTERRUPT_INDICATION") {};
}
