/*
 * Base class for a connection to a system under test, which moves primitives between the local
 * routing service and a target. The constructor links two persistent preferences under a path
 * keyed by the connection name. connect() and disconnect() run their work through the "swing
 * worker" service while holding the object's lock, check the state, call the connectImpl or
 * disconnectImpl hook, and notify listeners. connectImpl takes a node id, gets a routing context,
 * builds a PrimitiveBuilder from the preferences, and registers a handler that passes outgoing
 * primitives addressed to this node to sendPrimitive. Incoming primitives enter through
 * handlePrimitive, which stamps them and publishes them on the routing context.
 */
package ti.chimera.esf.sut;

import java.util.Iterator;
import java.util.LinkedList;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.ARMPaddingRule;
import ti.chimera.esf.DefaultPaddingRule;
import ti.chimera.esf.ESFRoutingPlugin;
import ti.chimera.esf.PaddingRule;
import ti.chimera.esf.PrimitiveBuilder;
import ti.chimera.esf.SPARCPaddingRule;
import ti.chimera.esf.event.Primitive;
import ti.chimera.pref.ChoiceNodeContract;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.ConnectionManager;
import ti.chimera.service.RoutingService;
import ti.chimera.service.SwingWorker;
import ti.exceptions.InvalidConnectionStateException;
import ti.exceptions.ProgrammingErrorException;
import ti.th.prim.puf.PrimHdr;

public abstract class SUTConnection
  {

    /**
     * Counter shared by every instance. Each connectImpl takes its value and then increments it,
     * so ids go 0, 1, 2 in connect order across all connections, and a reconnect gets a new id.
     */
    private static int lastNodeId = 0;

    /**
     * Choices for the "padding rule" setting.
     */
    public static final Class[] PADDING_RULE_TYPES = 
      {
        ARMPaddingRule.class,
        SPARCPaddingRule.class,
        DefaultPaddingRule.class
      };

    /**
     * Paired by index with SUT_CONNECTION_NAMES, so index 2 matches SocketSUTConnection with
     * "TCP/IP Socket"; both arrays must keep the same order and length.
     */
    public static final Class[] SUT_CONNECTION_TYPES = 
      {
        USBSUTConnection.class,
        UARTSUTConnection.class,
        SocketSUTConnection.class,
        FifoSUTConnection.class,
        SDCOMSUTConnection.class,
        PBAPISUTConnection.class
      };

    public static final String[] SUT_CONNECTION_NAMES = 
      {
        "USB",
        "UART",
        "TCP/IP Socket",
        "FIFO",
        "SDCOM",
        "PBAPI"
      };

    /**
     * Also the path segment used by regPath, so two connections with the same name share one set
     * of preferences.
     */
    private final String name;

    private boolean connected  = false;

    /**
     * Guarded by synchronizing on the list itself, and listeners are called while that lock is
     * held.
     */
    private LinkedList connectionListenerList = new LinkedList();

    protected final Main main;

    /**
     * Stays -1 until the first connectImpl; getNodeId cannot return it because it requires the
     * connected state, but toString can show it.
     */
    private int nodeId   = -1;

    /**
     * Non-null from connectImpl until disconnectImpl or a failed connect clears it.
     */
    private RoutingService.RoutingContext rctx = null;

    /**
     * Set, together with isBigEndian and paddingRule, by createBuilder; the values stay in place
     * after a disconnect but can only be read while connected.
     */
    private PrimitiveBuilder builder;

    private boolean isBigEndian;

    private PaddingRule paddingRule;

    private ESFRoutingPlugin.ESFRoutingService esf;

    /**
     * Set by dispose, so finalize leaves alone the preferences of a later connection of the same
     * name.
     */
    private boolean disposed = false;

    public SUTConnection(final Main main, final String name)
      throws RegistryException
      {

        this.main = main;

        this.name = name;

        final Registry registry = main.getRegistry();

        registry.link
          (new PersistentNode
           (Boolean.FALSE,
            NodeContract.BOOLEAN_CONTRACT,
            "Is the hostbuild/targetbuild big endian?"),
           regPath("big endian?")
          );

        final String[] paddingRuleNames = new String[PADDING_RULE_TYPES.length];
        // Short display names for the choices, e.g. "ti.chimera.esf.ARMPaddingRule" is cut after
        // its last '.', giving "ARMPaddingRule"; a name with no dot gives index -1 + 1 = 0 and is
        // kept whole.
        for (int i = 0; i < paddingRuleNames.length; i++)
          {
            String className = PADDING_RULE_TYPES[i].getName();
            paddingRuleNames[i] = className.substring(className.lastIndexOf('.') + 1);
          }

        // The node stores the Class object itself, which connectImpl reads back and instantiates
        // through createBuilder.
        registry.link
          (new PersistentNode
           (DefaultPaddingRule.class,
            new ChoiceNodeContract(PADDING_RULE_TYPES, paddingRuleNames),
            "The padding rule determines how primitive data " +
            "from the target is parsed, and how primitive " +
            "data to the target is packed."),
           regPath("padding rule")
          );

      }

    /**
     * regPath("") is the connection's whole preference directory, so every node linked by this
     * class and its subclasses under that name goes. The flag is set first so that finalize does
     * not run this a second time.
     */
    public void dispose() throws RegistryException
      {
        disposed = true;
        main.getRegistry().unlink(regPath(""), true);
      }

    protected void finalize() throws Throwable
      {
        if (!disposed)
          { dispose(); }
        super.finalize();
      }

    /**
     * Throws unless the current state equals the one expected, e.g. getNodeId before connect fails
     * with "wrong state".
     */
    protected void ensureConnected(boolean connected)
      {
        if (this.connected != connected)
          { throw new InvalidConnectionStateException("wrong state"); }
      }

    protected void setConnected(boolean connected)
      { this.connected = connected; }

    public boolean isConnected()
      { return connected; }

    /**
     * Looks up the "esf routing" service on first use and reuses the cached reference after that.
     */
    protected ESFRoutingPlugin.ESFRoutingService esf()
      {
        if (esf == null)
          {
            esf = (ESFRoutingPlugin.ESFRoutingService)
              main.getRegistry().getService("esf routing");
          }
        return esf;
      }

    /**
     * Runs while holding the list lock. A listener that adds or removes listeners on the same
     * thread during the callback makes the LinkedList iterator throw
     * ConcurrentModificationException.
     */
    private void fireConnectionMade(ConnectionEvent evt)
      {
        synchronized (connectionListenerList)
          {
            for (Iterator itr = connectionListenerList.iterator();
                 itr.hasNext();)
              { ((ConnectionListener) itr.next()).connectionMade(evt); }
          }
      }

    private void fireConnectionLost(ConnectionEvent evt)
      {
        synchronized (connectionListenerList)
          {
            for (Iterator itr = connectionListenerList.iterator();
                 itr.hasNext();)
              { ((ConnectionListener) itr.next()).connectionLost(evt); }
          }
      }

    public void addConnectionListener(ConnectionListener l)
      {
        synchronized (connectionListenerList)
          { connectionListenerList.add(l); }
      }

    public void removeConnectionListener(ConnectionListener l)
      {
        synchronized (connectionListenerList)
          { connectionListenerList.remove(l); }
      }

    public final void connect() throws Throwable
      {
        // A one-element array lets the anonymous Runnable hand a throwable back, because a
        // captured local must be final; it is checked and rethrown after run returns.
        final Throwable[] t = new Throwable[1];
        ((SwingWorker)
         main.getRegistry().getService("swing worker")).run
          (new Runnable()
            {
              public void run()
                {
                  try
                    {
                      // The same monitor as the synchronized handlePrimitive, so incoming
                      // primitives wait while a connect is in progress.
                      synchronized (SUTConnection.this)
                        {
                          ensureConnected(false);
                          try { connectImpl(); }
                          catch (Throwable ct)
                            {
                              // A subclass that fails after the base connectImpl leaves no
                              // routing context, and so no primitive handler, behind.
                              if (rctx != null) { rctx.dispose(); rctx = null; }
                              throw ct;
                            }
                          // The state and the listeners change only after connectImpl succeeds; on
                          // failure connected stays false and no event fires.
                          setConnected(true);
                          fireConnectionMade
                            (new ConnectionEvent
                             (SUTConnection.this));
                        }
                    }
                  catch (Throwable tt) { t[0] = tt; }
                }
            },
           "activate " + getName()
           );
        if (t[0] != null) { throw t[0]; }
      }

    /**
     * Subclasses override this and call it through super, so the node id, routing context and
     * builder exist before their own transport is opened.
     */
    protected void connectImpl() throws Throwable
      {

        nodeId = lastNodeId++;
        rctx = esf().getRoutingContext();

        final Registry registry = main.getRegistry();
        // The preferences are read at connect time, so a change to them takes effect on the next
        // connect.
        isBigEndian =
          ((Boolean)registry.resolve(regPath("big endian?")).getValue()).booleanValue();
        Class prc =
          (Class)(registry.resolve(regPath("padding rule")).getValue());
        createBuilder(prc, isBigEndian);

		rctx.addPrimHandler
          (new RoutingService.RoutingContext.PrimHandler()
            {
              public void handlePrim(final Primitive prim)
                {

                  // Every connection's handler resolves the destination on its own. With
                  // connections A (id 3) then B (id 5) in the manager, a -2 primitive becomes 3 in
                  // both handlers, so only A sends it.
                  int dstNodeId = prim.getDestinationNodeId();

                  // if destination not specified, send it to the
                  // first registered connection, or to my node id
                  // if there are no connections
                  if (dstNodeId == -2)
                    {

                      Iterator itr = ((ConnectionManager)
                        main.getRegistry().getService("esf connection mgr")).
                          getConnections();

                      if (itr.hasNext())
                        { dstNodeId = ((SUTConnection)itr.next()).getNodeId(); }
                      else
                        { dstNodeId = nodeId; }
                    }

                  // send the message along only if it is
                  // destined for me
                  if (dstNodeId == nodeId)
                    {
                      sendPrimitive(prim);
                    }
                }
            },
           null
          );
      }

    /**
     * newInstance needs an accessible no-argument constructor. Instantiation errors, and a class
     * that is not a PaddingRule (a ClassCastException), are all rethrown as
     * ProgrammingErrorException.
     */
    protected void createBuilder(Class prc, boolean isBigEndian)
      {
        this.isBigEndian = isBigEndian;

        PaddingRule pr = null;
        try { pr = (PaddingRule)prc.newInstance(); }
        catch (Exception e) { throw new ProgrammingErrorException(e); }

        paddingRule = pr;
        builder =
          new PrimitiveBuilder
          (main,
           paddingRule,
           isBigEndian,
           esf().getPrimNames()
          );
      }

    public final void disconnect() throws Throwable
      {
        final Throwable[] t = new Throwable[1];
        ((SwingWorker)
         main.getRegistry().getService("swing worker")).run
          (new Runnable()
            {
              public void run()
                {
                  try
                    {
                      // Order: disconnectImpl, then listeners, then the flag. Listeners still see
                      // isConnected() true and the getters still work. If disconnectImpl throws,
                      // the connection stays connected and no event fires.
                      synchronized (SUTConnection.this)
                        {
                          ensureConnected(true);
                          SUTConnection.this.disconnectImpl();
                          fireConnectionLost
                            (new ConnectionEvent(SUTConnection.this));
                          setConnected(false);
                        }
                    }
                  catch (Throwable tt) { t[0] = tt; }
                }
            },
           "deactivate " + getName()
           );
        if (t[0] != null) { throw t[0]; }
      }

    /**
     * Disposing the routing context removes the handler registered in connectImpl. Subclasses call
     * this before closing their transport.
     */
    protected void disconnectImpl() throws Throwable
      {
        rctx.dispose();
        rctx = null;
      }

    public boolean getIsBigEndian() {
      ensureConnected(true);
      return isBigEndian;
    }

    public PaddingRule getPaddingRule() {
      ensureConnected(true);
      return paddingRule;
    }

    public String getName()
      { return name; }

    public int getNodeId()
      {
        ensureConnected(true);
        return nodeId;
      }

    public PrimitiveBuilder getPrimitiveBuilder()
      {
        ensureConnected(true);
        return builder;
      }

    public abstract void sendPrimitive(Primitive prim);

    public abstract void sendLogControlCommands(long[] counts);

    /**
     * Receive path for subclasses. Destination -1 never equals a node id, which starts at 0, so if
     * the routing context hands the primitive back to prim handlers, none sends it on. The cast
     * requires the primitive to be a PrimHdr.
     */
    protected synchronized void handlePrimitive(Primitive prim)
      {
        ensureConnected(true);

        // reset destination node id
        // to indicate that this message was received
		prim.putDestinationNodeId(-1);

        // mark it as originating from this connector
        ((PrimHdr) prim).putSourceNodeId(getNodeId());

        // publish the primitive to all who are listening
        rctx.sendPrim(prim);
      }

	/**
	 * Encodes a primitive with the builder's padding rule and byte order; requires the connected
	 * state.
	 */
	protected byte[] flattenPrimitive(Primitive prim)
	{
        ensureConnected(true);
		return builder.flattenPrimitive(prim);
	}

	protected Primitive manufacturePrimitive(byte[] flat)
	{
        ensureConnected(true);
		return builder.manufacturePrimitive(flat);
	}

    // for debugging
    public String toString()
      {
        // Reads the field directly rather than through getNodeId, so it works when disconnected
        // and shows -1 before the first connect.
        return "["
          + getClass().getName()
          + ": nodeId="
          + nodeId
          + "]";
      }

    // utilities

    protected String regPath(String paramName)
      {
        // e.g. name "board1" and "port" give "/Preferences/ESF/Connections/board1/port"; an empty
        // parameter gives the directory itself, which dispose uses.
        return "/Preferences/ESF/Connections/" + name + "/" + paramName;
      }
  }
