/*
 * Runs a THIF link to a target over a pair of streams. initialize exchanges protocol versions and
 * reads a key/value attribute list, then hands the output stream and the attributes to seven
 * modules, each of which registers its command handlers in commandHandlerMap. setConnected(true)
 * then starts a listener thread that reads framed commands and dispatches them by id, a worker
 * thread that drives each module's doWork, and a flush task on a shared timer that reschedules
 * itself. The public methods forward to the matching module, and disconnectImpl sends EXIT, stops
 * the threads, closes the streams and then disconnects the modules.
 */
package ti.chimera.esf.sut.thif;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import oscript.util.SymbolMap;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.event.Primitive;
import ti.chimera.esf.sut.SUTConnection;
import ti.chimera.esf.sut.TunnelledSocket;
import ti.chimera.esf.sut.VersionInfo;
import ti.chimera.esf.sut.VirtualMemorySimulation;
import ti.chimera.registry.Node;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.NodeSubscriber;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.Prompt;
import ti.exceptions.InvalidConnectionStateException;
import ti.exceptions.ProgrammingErrorException;
import ti.io.BetterDataInputStream;
import ti.io.BetterDataOutputStream;

/**
 * This class handles the connection between the Test Harness and THIF-based SUTs.
 */
public abstract class THIFSUTConnection extends SUTConnection implements VersionInfo,
                                                                         TunnelledSocket
{
  /**
   * Each module is built with this connection so it can call back into registerCommand,
   * writeHeader and the other package-level helpers further down.
   */
  private EhcModule ehcModule = new EhcModule(this);
  private PrimModule primModule = new PrimModule(this);
  private TickModule tickModule = new TickModule(this);
  private IntModule intModule = new IntModule(this);
  private MemModule memModule = new MemModule(this);
  private LogModule logModule = new LogModule(this);
  private SocketModule socketModule = new SocketModule(this);

  /**
   * Sets the order in which doConnect, doWork and doDisconnect visit the modules; the public API
   * reaches single modules through the fields above instead.
   */
  private Module[] modules = {
    ehcModule,
    primModule,
    tickModule,
    intModule,
    memModule,
    logModule,
    socketModule,
  };

  /**
   * Both streams are created in initialize and set to null in disconnectImpl; the flush task and
   * the listener catch NullPointerException for the window after they are cleared.
   */
  private BetterDataOutputStream dout;
  private BetterDataInputStream din;
  private Listener listenerThread;
  private Worker workerThread;

  /**
   * Milliseconds between automatic flushes of dout, and the starting value of the persistent
   * flushTimeOutPeriod registry node.
   */
  private static final int DEFAULT_FLUSH_TIMEOUT = 500;
  /**
   * Updated by the registry subscriber installed in connectImpl and read each time the flush task
   * is rescheduled, so a change takes effect from the next round.
   */
  private int flushTimeOut = DEFAULT_FLUSH_TIMEOUT;
  private NodeSubscriber flushTimeoutSubscriber = null;


  /**
   * Sent first in the handshake; the target must report the same major version, while the minor
   * version is cut down to the lower of the two sides.
   */
  private static final int MAJOR_VERSION = 6;
  private static final int MINOR_VERSION = 0;

  /**
   * Maps command id plus one to its Module.Command; replaced by an empty map on every initialize
   * and disconnect, so handlers from an earlier session do not remain.
   */
  private SymbolMap commandHandlerMap = new SymbolMap();

  protected static final int INITIALIZE_STEPS = 8;

  //--------------------------------------------------------------
  public THIFSUTConnection(Main main, String name) throws RegistryException
  {
    super(main, name);
    Registry registry = main.getRegistry();
    // Creates the registry node for the flush period with a default of 500; connectImpl subscribes
    // to it.
    registry.link(new PersistentNode(new Integer(DEFAULT_FLUSH_TIMEOUT),
                               NodeContract.NUMBER_CONTRACT,
			       "How frequently to flush the output buffer of data to send to the target."),
		  regPath("flushTimeOutPeriod"));
  }

  //--------------------------------------------------------------
  protected boolean isDevicePresent()
  {
    // No device check is made here, so handleIOException shows the error message unless a subclass
    // overrides this.
    return true;
  }

  //--------------------------------------------------------------
  protected void connectImpl() throws Throwable
  {
    super.connectImpl();
    Registry registry = main.getRegistry();
    // The subscriber is kept in a field so disconnectImpl can unsubscribe it.
    registry.subscribeToValue(regPath("flushTimeOutPeriod"),
			      NodeContract.NUMBER_CONTRACT,
			      flushTimeoutSubscriber = new NodeSubscriber() {
				  public void publish(Node node, Object value)
				  {
				    flushTimeOut = ((Number) value).intValue();
				  }
				});
  }

  //--------------------------------------------------------------
  protected void disconnectImpl() throws Throwable
  {
    commandHandlerMap = new SymbolMap();
    if (flushTimeoutSubscriber != null)
      {
	main.getRegistry().unsubscribeFromValue(flushTimeoutSubscriber);
	flushTimeoutSubscriber = null;
      }
    if (listenerThread != null)
      {
        // EXIT goes out while the streams are still open and before the listener is interrupted;
        // only after the wait are the threads stopped and the streams closed.
        sendExit();
	try
	  {
	    wait(1000);                                      // give remote target some time to disconnect gracefully
	  }
	catch (InterruptedException ie)
	  {}
        // Interrupting before din is closed means an IOException the listener then meets is seen
        // with isInterrupted() true, so it returns without calling handleIOException.
        listenerThread.interrupt();
        listenerThread = null;
      }
    if (workerThread != null)
      {
        workerThread.interrupt();
        workerThread = null;
      }
    if (dout != null)
      {
        dout.close();
        dout = null;
      }
    if (din != null)
      {
        din.close();
        din = null;
      }
    super.disconnectImpl();
    // Modules are told last, after the threads are stopped and the streams are closed.
    for (int i = 0; i < modules.length; i++)
      modules[i].doDisconnect();
  }

  //--------------------------------------------------------------
  /**
   * We've opened the streams; now exchange the protocol version and
   * read the target's attributes.
   */

  protected void initialize(OutputStream out, InputStream in, Prompt.Progress p)
  {
    try
      {
	dout = new BetterDataOutputStream(out);
	din = new BetterDataInputStream(in);

	// Our version is flushed before the target's version is read, so the target is not left
	// waiting on data still held in the output buffer.
	dout.writeUShort(MAJOR_VERSION);            // version handshake
	dout.writeUShort(MINOR_VERSION);
	dout.flush();
	// Progress advances once after sending and once for each version value read; with the step
	// after the threads are created, that is four of INITIALIZE_STEPS here.
	p.setValue(p.getValue() + 1);

	int majorVersion = din.readUShort();
	p.setValue(p.getValue() + 1);
	// Example: a target reporting 6:3 gives majorVersion 6 and minorVersion min(3, 0) = 0.
	int minorVersion = Math.min(din.readUShort(), MINOR_VERSION);
	p.setValue(p.getValue() + 1);

        // A differing major version is reported through main.fatalError along with the negotiated
        // numbers.
        if (majorVersion != MAJOR_VERSION)
          main.fatalError(this.getName() +
	       ": unsupported THIF protocol version, " +
	       majorVersion + ":" + minorVersion + ".  " +
	       "This is caused by a mismatch between " +
	       "target software and Test Harness versions.");
        debug("connected, version: " + majorVersion + ":" + minorVersion);

        // Each attribute is a length-prefixed key, a type byte and a value, and an empty key ends
        // the list; types 1, 2 and 4 are unsigned 8-, 16- and 32-bit integers stored as Short,
        // Integer and Long, and type 5 is another string.
        Map attr = new Hashtable();
        for (;;) {
          String key = readString(din);
          if ("".equals(key)) break;


          // Read value based on type field
	  Object val = null;
	  int type = din.readUByte();
	  System.err.println(key + ":" + type);
	  switch (type)
	    {
	    case 1:
	      val = new Short((short) din.readUByte());
	      break;
	    case 2:
	      val = new Integer(din.readUShort());
	      break;
	    case 4:
	      val = new Long(din.readUInt());
	      break;
	    case 5:
	      val = readString(din);
	      break;
	    // An unknown type reads no value and logs an error; val stays null, so the key is left out
	    // of attr.
	    default:
	      error("unknown KVP, type=" + type);
	      break;
	    }
	  if (val != null)
	    {
	      debug("key=" + key + ", val=" + val);
	      attr.put(key, val);
	    }
        }

        // The map is emptied before the modules register their commands, so a reconnect does not
        // trip the duplicate-id check in registerCommand.
        commandHandlerMap = new SymbolMap();
        for (int i = 0; i < modules.length; i++)
          modules[i].doConnect(dout, attr);
        // The threads are only created here; setConnected(true) starts them together with the
        // flush timer.
        listenerThread = new Listener(this, this.getName() + " listener");
        workerThread = new Worker(this, this.getName() + " worker");
        p.setValue(p.getValue() + 1);
      }
    catch (IOException e)
      {
        e.printStackTrace();
        main.fatalError(this.getName() + ": error opening connection: " + e);
      }
    catch (Throwable e)
      {
        e.printStackTrace();
        throw (RuntimeException) e;
      }
  }

  //--------------------------------------------------------------
  static String readString(BetterDataInputStream din)
    throws IOException
  {
    // Strings on the wire are a 16-bit length followed by that many bytes; a length of zero gives
    // the empty string that ends the attribute list.
    int len = din.readUShort();
    byte[] data = new byte[len];
    din.readFully(data);
    // The String constructor with hibyte 0 turns each byte into the char with the same value, 0 to
    // 255, with no charset decoding.
    return new String(data, 0, 0, len);
  }

  //--------------------------------------------------------------
  /**
   * Start some processing threads.
   * THIF-specific.
   */
  protected void setConnected(boolean connected)
  {
    super.setConnected(connected);
    if (connected)
      {
	listenerThread.start();
        workerThread.start();
	// Starts the flush chain: each FlushTimerTask schedules the next, so one task is pending per
	// connection until it stops being connected.
	rescheduleFlush();
      }
  }

  //--------------------------------------------------------------
  static Timer timer = new Timer();

  private static class FlushTimerTask extends TimerTask
  {
    private final THIFSUTConnection connection;

    //--------------------------------------------------------------
    private FlushTimerTask(THIFSUTConnection connection)
    {
      this.connection = connection;
    }

    //--------------------------------------------------------------
    public void run()
    {
      // Once the connection is no longer connected the task neither flushes nor reschedules, which
      // ends the chain.
      if (connection.isConnected())
        {
          try
            {
              connection.dout.flush();
            }
	  // possible NullPointerException if connection went away
          catch (NullPointerException npe) {} 
	  // may also throw a more expected IOException
          catch (java.io.IOException ie) {} 

          // A one-shot schedule per round rather than a fixed period, so a new flushTimeOut is
          // used from the next round on.
          connection.rescheduleFlush();
        }
    }
  }

  //--------------------------------------------------------------
  private void rescheduleFlush()
  {
    // Example: with flushTimeOut at 500 the next flush runs about 500 ms after this call.
    timer.schedule(new FlushTimerTask(this), flushTimeOut);
  }

  //--------------------------------------------------------------
  //--------------------------------------------------------------
  //--------------------------------------------------------------
  /*
   * Public API of THIF (allows actual device communication without sending bytes by hand)
   */
  /** 
   * Returns the build copyright.
   */
  public String getBuildCopyright()
  {
    return ehcModule.getBuildCopyright();
  }

  //--------------------------------------------------------------
  /** Returns the build version. */
  public String getBuildVersion()
  {
    return ehcModule.getBuildVersion();
  }

  //--------------------------------------------------------------
  /** Returns the build info. */
  public String getBuildInfo()
  {
    return ehcModule.getBuildInfo();
  }

  //--------------------------------------------------------------
  /** Returns the build date. */
  public String getBuildDate()
  {
    return ehcModule.getBuildDate();
  }

  //--------------------------------------------------------------
  /** Returns the build time. */
  public String getBuildTime()
  {
    return ehcModule.getBuildTime();
  }

  //--------------------------------------------------------------
  /** Returns the build user. */
  public String getBuildUser()
  {
    return ehcModule.getBuildUser();
  }

  //--------------------------------------------------------------
  /**
   * Sends an enable command for one event handler to the remote target.
   *
   * @param ehId The numeric identifier of the event handler we want to
   * enable.
   */
  public void sendEnableEventHandler(int ehId)
  {
    ehcModule.sendEnableEventHandler(ehId);
  }

  //--------------------------------------------------------------
  /**
   * Sends a disable command for one event handler to the remote target.
   *
   * @param ehId The numeric identifier of the event handler we want to
   * disable.
   */
  public void sendDisableEventHandler(int ehId)
  {
    ehcModule.sendDisableEventHandler(ehId);
  }
  
  //--------------------------------------------------------------
  /**
   * Sends a main-enable command to all registered event handlers.
   */
  public void sendEnableAllEventHandlers()
  {
   ehcModule.sendEnableAllEventHandlers();
  }

  //--------------------------------------------------------------
  /**
   * Sends a main-disable command to all registered event handlers.
   */
  public void sendDisableAllEventHandlers()
  {
    ehcModule.sendDisableAllEventHandlers();
  }
    
  //--------------------------------------------------------------
  /**
   * Query if the main-start command has been sent to this
   * connection.
   *
   * @return If the main-start command has been sent to this
   * connection.
   */
  public boolean hasStarted()
  {
    return ehcModule.hasStarted();
  }

  //--------------------------------------------------------------
  /** Sends the main-start command. */
  public void sendStart()
  {
    ehcModule.sendStart();
  }

  //--------------------------------------------------------------
  /**
   * Sends EXIT command to remote target. Remote target should gracefully disconnect.
   */
  private void sendExit()
  {
   // Called from disconnectImpl, while the listener is still running.
   ehcModule.sendExit(); 
  }




  //--------------------------------------------------------------
  /**
   * Returns true if a local timer is used, false otherwise.
   */
    public boolean useLocalTimer()
    {
      return tickModule.useLocalTimer();
    }

  //--------------------------------------------------------------
  /** Send the current time in ticks to the RCU. */
  public void sendSystemTickCount(long tick)
  {
    tickModule.sendSystemTickCount(tick);
  }

  //--------------------------------------------------------------
  // Memory simulation

  /** Registers a new VMH. */
  public void addVirtualMemoryHandler(VirtualMemorySimulation.VirtualMemoryHandler vmh)
  {
    memModule.addVirtualMemoryHandler(vmh);
  }

  //-------------------------------------------------------------------------------
  /** Removes a previously registered VMH. */
  public void removeVirtualMemoryHandler(VirtualMemorySimulation.VirtualMemoryHandler vmh)
  {
    memModule.removeVirtualMemoryHandler(vmh);
  }

  //--------------------------------------------------------------
  /** Sends a primitive to the remote target. */
  public void sendPrimitive(Primitive prim)
  {
    primModule.sendPrimitive(prim);
  }

  //--------------------------------------------------------------
  /** Send an interrupt to the remote target. */
  public void sendInterrupt(int interrupt)
  {
    intModule.sendInterrupt(interrupt);
  }

  //--------------------------------------------------------------
  /** Sends control commands to the log part on the remote target. */
  public void sendLogControlCommands(long[] cmds)
  {
    logModule.sendLogControlCommands(cmds);
  }

  //--------------------------------------------------------------
  public TunnelledSocket.Socket openSocket(String name)
  {
    return socketModule.openSocket(name);
  }

  //--------------------------------------------------------------
  //--------------------------------------------------------------
  /*
   * Engine parts of THIF.
   */

  private static class Worker extends Thread
  {
    private final THIFSUTConnection connection;
    //--------------------------------------------------------------
    Worker(THIFSUTConnection connection, String name)
    {
        super(name);
        this.connection = connection;
        // The worker runs at low priority and the listener near maximum, so reading incoming
        // commands takes precedence over periodic module work.
        setPriority(MIN_PRIORITY+1);
    }

    //--------------------------------------------------------------
    public void run()
    {
      while (connection.isConnected())
        {
          synchronized (this)
            {
              try
                {
                  // Sleeps up to 512 ms unless requestDoWork notifies earlier; either way each
                  // module's doWork runs once per pass, and the loop exits once isConnected
                  // returns false.
                  wait(512);
                }
              catch (InterruptedException e) {}
            }

          for (int i = 0; i < connection.modules.length; i++)
            connection.modules[i].doWork();
        }
    }
  }

  //--------------------------------------------------------------
  void requestDoWork()
  {
    // The null check covers calls before initialize and after disconnectImpl; notify needs the
    // worker's monitor, which is the one the worker waits on.
    if (workerThread != null)
      synchronized (workerThread)
        {
          workerThread.notify();
        }
  }

  private static class Listener extends Thread
  {
    private final THIFSUTConnection connection;

    //--------------------------------------------------------------
    Listener(THIFSUTConnection connection, String name)
    {
        super(name);
        this.connection = connection;
        setPriority(MAX_PRIORITY-1);
    }

    //--------------------------------------------------------------
    public void run()
    {
      while (connection.isConnected())
        {
          {
            try
              {
                // Holding din's monitor keeps the header and payload of one frame read as a single
                // unit.
                synchronized (connection.din)
                  {
                    // Frame header: one byte of command id and two bytes of payload size, the same
                    // layout writeHeader produces.
                    int cmdId = connection.din.readUByte();
                    int size = connection.din.readUShort();
                    Module.Command cmd =
                      (Module.Command) connection.commandHandlerMap.get(cmdId + 1);
                    if (cmd == null)
                      {
                        connection.debug("received unknown command, cmdId=" + cmdId +
                                   ", size=" + size);

                        // The payload of an unknown command is read and dropped byte by byte so
                        // the next header starts at the right place.
                        for (int i = 0; i < size; i++)
                          connection.din.readUByte();
                      }
                    else
                      {
                        connection.debug("received " + cmd.getName() + " (" + size + ")");
                        // The handler gets the payload size and reads the payload itself from din.
                        cmd.processCommand(connection.din, size);
                      }
                  }
              }
	    // Possible NullPointerException if connection went away.
	    catch (java.lang.NullPointerException npe) {} 
	    catch (InvalidConnectionStateException icse) {}
            catch (IOException e)
              {
                // Any IOException ends this thread; unless the thread was interrupted by
                // disconnectImpl, it first triggers handleIOException, which disconnects and shows
                // a prompt.
                if (!isInterrupted()) connection.handleIOException(e);
                return;
              }
          }
        }
    }
  }

  //--------------------------------------------------------------
  void writeHeader(BetterDataOutputStream dout, Module.Command cmd, int size)
    throws IOException
  {
    // The caller writes exactly size bytes of payload after this header, matching how the listener
    // reads frames.
    debug("send " + cmd.getName() + " (" + size + ")");
    dout.writeUByte(cmd.getId());
    dout.writeUShort(size);
  }

  //--------------------------------------------------------------
  // Methods supplied to subclasses of Module.

  // These expose SUTConnection's 'flattenPrimitive',
  // 'manufacturePrimitive', 'createBuilder', 'regPath' and
  // 'handlePrimitive' to the modules.

  byte[] flattenPrimitive0(Primitive prim)
  {
    return flattenPrimitive(prim);
  }
    
  //--------------------------------------------------------------
  Primitive manufacturePrimitive0(byte[] flat)
  {
    return manufacturePrimitive(flat);
  }

  //--------------------------------------------------------------
  void handlePrimitive0(Primitive prim)
  {
    handlePrimitive(prim);
  }

  //--------------------------------------------------------------
  void createBuilder0(Class prc, boolean isBigEndian)
  {
    createBuilder(prc, isBigEndian);
  }

  //--------------------------------------------------------------
  String regPath0(String paramName)
  {
    return regPath(paramName);
  }

  //--------------------------------------------------------------
  Main getMain()
  {
    return main;
  }

  //--------------------------------------------------------------
  void error(String str)
  {
    // Prefixes messages with the class name and the connection name so output from several
    // connections can be told apart.
    main.error(this.getClass().getName() + "[" + this.getName() + "]: " + str);
  }

  //--------------------------------------------------------------
  void debug(String str)
  {
    main.debug(0, this.getClass().getName() + "[" + this.getName() + "]: " + str);
  }

  //--------------------------------------------------------------
  boolean isStarted()
  {
    return ehcModule.isStarted();
  }
  
  //--------------------------------------------------------------
  boolean hasSentExitCmd()
  {
    return ehcModule.hasSentExitCmd();
  }

  //--------------------------------------------------------------
  void handleIOException(IOException e)
  {
    try
      {
        Registry registry = main.getRegistry();
        Prompt p = (Prompt) registry.getService("prompt");

        // Disconnect runs before the prompt is shown, and a failure in either is printed rather
        // than rethrown, as this is called from the listener thread and from TickModule.
        disconnect();
        if (isDevicePresent()) // cable is plugged in
          	p.showErrorMessage(this.getName() + ": " + e.getMessage());
        else
          p.showInfoMessage(this.getName() + ": target disconnected or crashed");
      }
    catch (Throwable t)
      {
        t.printStackTrace();
      }
  }

  //--------------------------------------------------------------
  void registerCommand(Module.Command cmd)
  {
    System.err.println("registering command: " + cmd.getName() + " (" + cmd.getId() + ")");
    // Keys are the id plus one, matching the lookup in Listener; put returns the previous handler,
    // so a second command with the same id throws ProgrammingErrorException.
    Module.Command oldCmd = (Module.Command) commandHandlerMap.put(cmd.getId() + 1, cmd);
    if (oldCmd != null)
      throw new ProgrammingErrorException("duplicate cmd ids, " +
				      cmd + " vs. " + oldCmd);
  }

}
