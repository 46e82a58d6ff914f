/*
 * Exchanges tick counts with the target as THIF commands. When the USE_REMOTE_TIMER attribute is
 * 1, sendSystemTickCount sends each tick as TICK_INDICATION and, through a one-permit semaphore,
 * waits for the target's TICK_RESPONSE before the next; otherwise ticks from the target set the
 * harness time and are answered with TICK_RESPONSE. doConnect must run before either path, as it
 * sets the stream and the semaphore and registers both commands.
 */
package ti.chimera.esf.sut.thif;

import java.io.IOException;
import java.util.Map;

import ti.io.BetterDataInputStream;
import ti.io.BetterDataOutputStream;
import ti.pub.Semaphore;

public class TickModule extends Module
{
  /**
   * Set from the USE_REMOTE_TIMER attribute: true only when its value is 1, false when it is
   * absent.
   */
  private boolean useTimer = false;
  private BetterDataOutputStream dout;
  private Semaphore sendTickSemaphore;

  //--------------------------------------------------------------
  public TickModule(THIFSUTConnection thif)
  {
    super(2, thif);
  }

  //--------------------------------------------------------------
  public void doConnect(BetterDataOutputStream dout, Map attr)
  {
    this.dout = dout;
    if (attr.containsKey("USE_REMOTE_TIMER"))
      useTimer = ((Integer) attr.get("USE_REMOTE_TIMER")).intValue() == 1;
    else
      useTimer = false;
    // One permit, so one tick may be unacknowledged; each further down() in sendSystemTickCount
    // waits for the TICK_RESPONSE to call up().
    sendTickSemaphore = new Semaphore(1);

    thif.registerCommand(TICK_INDICATION);
    thif.registerCommand(TICK_RESPONSE);
  }

  //--------------------------------------------------------------
  public void doDisconnect()
  {
    dout = null;
    // doConnect creates a fresh one-permit semaphore on the next connect.
    sendTickSemaphore.dispose();
    sendTickSemaphore = null;
  }

  //--------------------------------------------------------------
  public boolean useLocalTimer()
  {
    return useTimer;
  }

  //--------------------------------------------------------------
  public void sendSystemTickCount(long tick)
  {
    if (!thif.isStarted())
      {
	// Ticks are ignored until the target has been started.
 	return;
      }
      
      if(useLocalTimer()) {
	  // Blocks until the target has acknowledged the previous tick with TICK_RESPONSE.
	  sendTickSemaphore.down(); // Flow control.
	  try {
	      synchronized(dout) {
		  // Started state is checked again under the dout lock, since down() may have blocked
		  // while that state changed.
		  if(thif.isStarted()) {
		      // The payload is the tick as a 4-byte unsigned integer, hence size 4.
		      thif.writeHeader(dout, TICK_INDICATION, 4);
		      dout.writeUInt(tick);
		      dout.flush();
		  }
	      }
	  }
	  catch(NullPointerException npe) {
	  } // connection went away
	      catch(IOException e) {thif.handleIOException(e);}
      }
      else
	  {
	      // This should never happen.
	      thif.error("timer incorrectly initialized!");
	  }
  }

  //--------------------------------------------------------------
  protected void handleSystemTickCount(long tick)
  {
    // Incoming ticks are accepted only when the local timer is off; they then set the time of the
    // harness timer manager.
    if(useLocalTimer())
        main.fatalError("not using local timer");
    else
      esf().getTimerManager().setTime(tick);
  }

  //--------------------------------------------------------------
  // Command definitions.

  private Command TICK_INDICATION = new Command(0x0000, "TICK_INDICATION")
    {
      public void processCommand(BetterDataInputStream din, int size)
        throws IOException
      {
        // The size argument is not checked; exactly four bytes are read.
        long tick = din.readUInt();
        handleSystemTickCount(tick);
        synchronized(dout) {
            if(thif.isStarted()) {
                // An empty TICK_RESPONSE acknowledges the tick, written under the dout lock like
                // outgoing ticks so their frames do not interleave.
                thif.writeHeader(dout, TICK_RESPONSE, 0);
                dout.flush();
            }
        }
      }
    };

  private Command TICK_RESPONSE = new Command(0x0001, "TICK_RESPONSE")
    {
      public void processCommand(BetterDataInputStream din, int size)
        throws IOException
      {
	// Returns the permit taken in sendSystemTickCount, letting the next tick go out.
	sendTickSemaphore.up();
      }
    };

  //--------------------------------------------------------------
}
