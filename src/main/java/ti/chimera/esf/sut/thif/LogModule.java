package ti.chimera.esf.sut.thif;

import java.io.IOException;
import java.util.Map;

import ti.io.BetterDataOutputStream;

/**
 * Module to control binary log commands when a Chimera Model has enabled the
 * 'binary log' module.
 */
public class LogModule extends Module 
{
	private BetterDataOutputStream dout;
	
	
	/*
	 * Max Log Payload Size in 32b words, set up by the connect method.
	 */
	private int logCmdBufferSizeMax = 0;
	
	
	public LogModule(
        THIFSUTConnection thif
  ) {
      super(5, thif);
  }

	public void doConnect(
			BetterDataOutputStream dout,
			Map attr
) {
       this.dout = dout;
       // Read from the target's attributes on every connect. The attribute must be present as a
       // Number.
       this.logCmdBufferSizeMax = 
    	  ((Number)attr.get("THIF_LOG_CMD_BUFFER_SIZE_MAX")).intValue() ;
       
       thif.registerCommand(LOG_CONTROL_REQUEST);
	}
	
	public void doDisconnect() {
		this.dout = null;
	}

	
	/**
	 * This method takes in a long array of log control commands, determines
	 * how many commands can be written in one string without overflowing the
	 * SUT's buffer, and writes the commands.
	 * 
	 * @param logControlCommands - long array of 32 bit log control commands.
	 */
	public void sendLogControlCommands( long[] logControlCommands ) {           
        // Commands are sent in chunks of at most logCmdBufferSizeMax. For example, with a maximum
        // of 10, 25 commands go out as three requests of 10, 10 and 5 commands. Their payloads are
        // 40, 40 and 20 bytes, 4 bytes per command.
        try {        	
        	//The amount remaining into the comands to write still to the SUT
        	int logCmdsToSend = logControlCommands.length;
        	int logCmdIndex = 0; //starting index
        	// The whole sequence runs under one lock, so the chunks of one call are not
        	// interleaved with other writes.
        	synchronized (dout) {
        		while (logCmdsToSend > 0) {
	        		// Checked before each chunk, so an EXIT sent part-way stops the remaining
	        		// chunks.
	        		if (thif.hasSentExitCmd()) { return; }
	        		int transferSize =
	        				(logCmdsToSend>logCmdBufferSizeMax) ?
	        						logCmdBufferSizeMax : logCmdsToSend;
	        		
	        		thif.writeHeader( 
	        				dout, 
	        				LOG_CONTROL_REQUEST, 
	        				(transferSize*4));
	        		
	        		for (int arrIndex=logCmdIndex; 
	        				arrIndex< (logCmdIndex+transferSize); 
	        				arrIndex++) {
	        			dout.writeUInt( logControlCommands[arrIndex] );
	        		}
	        		logCmdsToSend -= transferSize;
	        		logCmdIndex += transferSize;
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
	
	
    private Command LOG_CONTROL_REQUEST = new Command(0, "LOG_CONTROL_REQUEST") {};
}
