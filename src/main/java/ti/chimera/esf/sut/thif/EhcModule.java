package ti.chimera.esf.sut.thif;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import ti.io.BetterDataInputStream;
import ti.io.BetterDataOutputStream;

/**
 * Event Handler Control Module
 */
public class EhcModule extends Module
{
    private BetterDataOutputStream dout;
    private Map attr;
    private boolean started;
    private boolean exitCmdSent = false; //true once the EXIT command has been sent to the SUT.
    
    public EhcModule(THIFSUTConnection thif)
    {
        super(0, thif);
        
    }

    public void doConnect(BetterDataOutputStream dout, Map attr)
    {
        this.dout = dout;
        this.attr = attr;
        // A TARGET_RUNNING of 1 means the target already runs, so sendStart() will refuse to send.
        // The attribute must be present as a Number, or this line throws.
        this.started = (0x01 == ((Number)attr.get("TARGET_RUNNING")).intValue() );
        // Reset on every connect, so commands flow again after a reconnect.
        this.exitCmdSent = false;

        thif.registerCommand(DISABLE_ALL_EH);
        thif.registerCommand(ENABLE_ALL_EH);
        thif.registerCommand(DISABLE_EH);
        thif.registerCommand(ENABLE_EH);
        thif.registerCommand(START);
        thif.registerCommand(EXIT);

        // PADDING_RULE names a class under ti.chimera.esf, and a missing class is fatal. A
        // BIG_ENDIAN? value of 1 selects big-endian.
        String paddingRule =  (String) attr.get("PADDING_RULE");
        boolean bigEndian = (0x01 == ((Number)attr.get("BIG_ENDIAN?")).intValue());
        
        try {
            thif.createBuilder0(Class.forName("ti.chimera.esf." + paddingRule),
                                bigEndian);
		}
        catch (ClassNotFoundException e) {
			main.fatalError("Unable to load padding rule: " + paddingRule);
        }
    }

    public void doDisconnect()
    {
			// started and exitCmdSent keep their values. The send methods see a null dout and
			// return without sending.
			this.dout = null;
			this.attr = null;
    }

        
    public String getBuildCopyright()
    {
        return getAttr("COPYRIGHT");
    }

    public String getBuildVersion()
    {
        return getAttr("VERSION");
    }

    public String getBuildInfo()
    {
        return getAttr("BUILDINFO");
    }

    public String getBuildDate()
    {
        return getAttr("APPLDATE");
    }

    public String getBuildTime()
    {
        return getAttr("APPLTIME");
    }

    public String getBuildUser()
    {
    	return getAttr("USERNAME");
    }


    /**
     * Utility function that looks up the named attribute in the
     * attributes table reported by the SUT.
     *
     * @param name   The attribute name.
     * @return The attribute value or <b>null</b> if not connected.
     */
    private String getAttr(String name)
    {
        // Copied into a local so a disconnect cannot clear the field between the null check and
        // the lookup.
        Map attr = this.attr;

        if (attr == null) {
            return null;
        }

        return (String) attr.get(name);
    }






    /**
     * Sends a Enable Event Handler, EH EH ID command to the SUT. The EH ID will be
     * enabled with the SUT in the EH control module.
     *
     * @param ehId
     *            - ID number for the event handler corresponding to an
     *            interrupt or timer which is connected to the SUT.
     */
    public void sendEnableEventHandler(int ehId)
    {
        // While not connected, the command is dropped silently.
        if (dout == null) {
            return; //happens!
        }
        try {
            // Holding the stream lock keeps the header and payload together, so writers that lock
            // the same stream cannot interleave with them.
            synchronized (dout) {
                // Nothing is sent once EXIT has gone out.
                if (exitCmdSent) { return; }
                thif.writeHeader(dout, ENABLE_EH, 2);
                dout.writeUShort(ehId);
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

    /**
     * Sends a Disable Event Handler, EH EH ID command to the SUT. The EH ID will be
     * disabled with the SUT in the EH control module.
     *
     * @param ehId
     *            - ID number for the event handler corresponding to an
     *            interrupt or timer which is connected to the SUT.
     */
    public void sendDisableEventHandler(int ehId)
    {
        if (dout == null) {
            return; //happens!
        }
        try {
            synchronized (dout) {
                if (exitCmdSent) { return; }
                thif.writeHeader(dout, DISABLE_EH, 2);
                dout.writeUShort(ehId);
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

    /**
     * Sends the Enable All Event Handlers command to the SUT, enabling all EHs
     * in the EH control module
     */
    public void sendEnableAllEventHandlers()
    {
        if (dout == null) {
            return; //happens!
        }
        try {
            synchronized (dout) {
                if (exitCmdSent) { return; }
                thif.writeHeader(dout, ENABLE_ALL_EH, 0);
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

    /**
     * Sends the Disable All Event Handlers command to the SUT, disabling all
     * EHs in the EH control module
     */
    public void sendDisableAllEventHandlers()
    {
        if (dout == null) {
            return; //happens!
        }
        try {
            synchronized (dout) {
                if (exitCmdSent) { return; }
                thif.writeHeader(dout, DISABLE_ALL_EH, 0);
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
    
    
    /**
     * Returns true if the T/C/E has started.
     */
    public boolean hasStarted() {
    	return started;
    }
    
    
	/**
	 * Sends a Start command over THIF to the SUT.
	 */
	public void sendStart()
	{
		if (dout == null) {
			return; //happens!
		}
		try {
			synchronized (dout) {
				// Only the first START is sent. started flips before the write, so a second call
				// reports an error even if the first write failed.
				if (!started) {
					started = true;
					thif.writeHeader(dout, START, 0);
					dout.flush();
				}
				else {
					thif.error( "already started SUT" );
				}
			}
		}
		catch (NullPointerException e) {
			return;
		}
		catch (IOException e) {
			thif.handleIOException(e);
		}
	}
	
	
	/**
	 * Sends a Exit command over THIF to the SUT.
	 */
	public void sendExit() {
		// Must be called while connected. With dout null, the synchronized block throws a
		// NullPointerException to the caller.
		try {
			synchronized (dout) {
				thif.writeHeader(dout, EXIT, 0);
				dout.flush();
				// Set only after a successful flush. If the write fails, later commands are still
				// sent.
				exitCmdSent = true;
			}
		}
		catch (IOException e) {
			CharArrayWriter charArr = new CharArrayWriter();
			e.printStackTrace(new PrintWriter(charArr));
			main.debug(0, charArr.toString());
		}
	}
	
	
    /**
     * Simple accesor to answer if the SUT connection stream is defined, if the
     * SUT has started, and if no Exit command has been sent yet.
     */
    boolean isStarted() {
     return ( dout != null && started && !hasSentExitCmd() );
    }

    
    /**
     * Returns if this T/C/E/ has sent this SUT an Exit cmd.
     */
    boolean hasSentExitCmd() {
    	return exitCmdSent;
    }
    
    
    /**
     * Commands available in this module.
     */
    private Command DISABLE_ALL_EH = new Command(0, "DISABLE_ALL_EH") {};
    private Command ENABLE_ALL_EH = new Command(1, "ENABLE_ALL_EH") {};
    private Command DISABLE_EH = new Command(2, "DISABLE_EH") {};
    private Command ENABLE_EH = new Command(3, "ENABLE_EH") {};
    private Command START = new Command(4, "START") {};
    /**
     * When the target answers EXIT, any thread waiting on the connection's monitor is woken.
     */
    private Command EXIT = new Command(5, "EXIT") {
        public void processCommand(BetterDataInputStream din, int size)
        throws IOException 
        {
            // wake up threads waiting on the connection
            synchronized (thif) {
                thif.notify();
            }
        }
    };
}
