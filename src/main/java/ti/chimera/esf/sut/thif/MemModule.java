/*
 * Answers the SUT's memory read and write requests, as THIF module 4, from a chain of
 * VirtualMemoryHandlers. When the connection implements VirtualMemorySimulation, the constructor
 * registers a persistent "use default VM handler?" setting. If that setting is true, doConnect
 * adds a handler that reads zeros and accepts every write. Each request walks the handlers, most
 * recently added first. A read is answered by the first handler that returns a non-null array, and
 * a write is acknowledged by the first handler that returns true. doConnect creates a fresh list,
 * so addVirtualMemoryHandler relies on doConnect having run first.
 */
package ti.chimera.esf.sut.thif;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import ti.chimera.Registry;
import ti.chimera.esf.sut.VirtualMemorySimulation;
import ti.chimera.esf.sut.VirtualMemorySimulation.VirtualMemoryHandler;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.exceptions.ProgrammingErrorException;
import ti.io.BetterDataInputStream;
import ti.io.BetterDataOutputStream;

/**
 * THIF memory module, answering the SUT's memory read and write requests
 * through the registered virtual memory handlers.
 */
public class MemModule extends Module
{
    /**
     * Shared output stream. Every response is written while holding its monitor, so frames from
     * different threads do not interleave.
     */
    private BetterDataOutputStream dout;
    /**
     * Ordered newest first, and null while disconnected. Only the request commands below iterate
     * it.
     */
    private LinkedList virtualMemoryHandlerList;

    public MemModule(
        THIFSUTConnection thif)
    {
        // 4 is this module's number.
        super(4, thif);
        Registry registry = main.getRegistry();

        System.err.println("test: " + thif.regPath0("test"));

        // The setting is created only for connection types that support virtual memory simulation.
        if (thif instanceof VirtualMemorySimulation) {
        	try {
        		registry.link(new PersistentNode(
	                Boolean.FALSE, NodeContract.BOOLEAN_CONTRACT,
	                "Should the default VM handler be used?  " +
	                "The default VM handler is a no-op VM handler, which " +
	                "returns 0 for all reads." +
	                "This is only applicable for SUT Connection types which " +
	                "support the virtual memory simulation."),
	                thif.regPath0("use default VM handler?"));
        	}
			catch (RegistryException e) {
				// A RegistryException is handed to the thread group's uncaughtException handler
				// instead of being thrown, so construction continues.
				Thread t = Thread.currentThread();
				t.getThreadGroup().uncaughtException(t, e);
			}
        }
    }

    public void doConnect(
        BetterDataOutputStream dout,
        Map attr)
    {
        this.dout = dout;

        Registry registry = main.getRegistry();

        // A new list on each connect, so handlers from an earlier connection do not carry over.
        this.virtualMemoryHandlerList = new LinkedList();

        if (thif instanceof VirtualMemorySimulation) {
        	try {
	            boolean useDefaultVMHandler = ((Boolean)registry.resolve(
	                thif.regPath0("use default VM handler?")).getValue()).booleanValue();
	            if (useDefaultVMHandler) {
	                // Added first while the list is empty, so every later handler goes in front of
	                // it. It therefore answers only requests that no other handler has taken.
	                addVirtualMemoryHandler(
	                    new VirtualMemoryHandler()
	                    {
	                        public long[] handleRead(
	                            long baseaddr,
	                            int unit,
	                            int numUnits)
	                        {
	                            // Java zero-fills new arrays, so every unit reads as 0; for
	                            // example, numUnits 3 gives {0, 0, 0}.
	                            return new long[numUnits];
	                        }

	                        public boolean handleWrite(
	                            long baseaddr,
	                            int unit,
	                            int numUnits,
	                            long[] buf)
	                        {
	                            // Returning true acknowledges the write and ends the chain.
	                            return true;
	                        }
	                    });
	            }
        	}
        	catch (RegistryException e) {
        		Thread t = Thread.currentThread();
        		t.getThreadGroup().uncaughtException(t, e);
        	}
        }

        thif.registerCommand(MEMORY_READ_REQUEST);
        thif.registerCommand(MEMORY_READ_RESPONSE);
        thif.registerCommand(MEMORY_WRITE_REQUEST);
        thif.registerCommand(MEMORY_WRITE_RESPONSE);
    }

    public void doDisconnect()
    {
        this.dout = null;
        this.virtualMemoryHandlerList = null;
    }

    /**
     * A VirtualMemoryHandler added later in the chain will receive
     * handleRead(baseaddr, unit, numUnits) call before those added earlier.
     */
    public void addVirtualMemoryHandler(VirtualMemoryHandler vmh)
    {
        virtualMemoryHandlerList.addFirst(vmh);
    }
    
    public void removeVirtualMemoryHandler(VirtualMemoryHandler vmh)
    {
        // Removing a handler while disconnected is ignored.
        if (virtualMemoryHandlerList != null) {
            virtualMemoryHandlerList.remove(vmh);
        }
    }

    private Command MEMORY_READ_REQUEST = new Command(
        0,
        "MEMORY_READ_REQUEST")
    {
        public void processCommand(
            BetterDataInputStream din,
            int size) throws IOException
        {
            // The request payload is a byte giving the unit in bits, a byte giving the unit count
            // (0 to 255), and a 4-byte base address.
            int unit = din.readUByte();
            int numUnits = din.readUByte();
            long baseaddr = din.readUInt();

            // An unsupported unit gets an error report and no response frame.
            if (unit != 8 && unit != 16 && unit != 32) {
                thif.error("invalid unit: " + unit);
                return;
            }

            for (Iterator itr = virtualMemoryHandlerList.iterator();
                itr.hasNext();) {
                long[] buf = null;

                // A null result means this handler does not cover the request, so the next one is
                // asked.
                if ((buf =
					 ((VirtualMemoryHandler) itr.next()).
							handleRead(baseaddr, unit, numUnits)) == null) {
                    continue;
                }

                synchronized (dout) {
                	// After Exit has been sent no response is written; the loop still ends and the
                	// flush below still runs.
                	if (thif.hasSentExitCmd()) { break; }
                	
                    // The payload is numUnits times the unit size in bytes; for example, 4 units
                    // of 16 bits give 8 bytes.
                    thif.writeHeader(
                        dout,
                        MEMORY_READ_RESPONSE,
                        numUnits * (unit / 8));

                    if (unit == 8) {
                        for (int i = 0; i < numUnits; i++) {
                            dout.writeUByte((int) buf[i]);
                        }
                    }
                    else if (unit == 16) {
                        for (int i = 0; i < numUnits; i++) {
                            dout.writeUShort((int) buf[i]);
                        }
                    }
                    else if (unit == 32) {
                        for (int i = 0; i < numUnits; i++) {
                            dout.writeUInt(buf[i]);
                        }
                    }
                    else {
                        throw new ProgrammingErrorException("shouldn't get here!");
                    }
                }

                // Only the first handler that returns data answers. If every handler returns null,
                // no response is written.
                break;
            }

            // Runs whether or not a response was written.
            dout.flush();
        }
    };

    private Command MEMORY_READ_RESPONSE = new Command(
        1,
        "MEMORY_READ_RESPONSE")
    {
    };

    private Command MEMORY_WRITE_REQUEST = new Command(
        2,
        "MEMORY_WRITE_REQUEST")
    {
        public void processCommand(
            BetterDataInputStream din,
            int size) throws IOException
        {
            // The write payload starts with a unit byte and a 4-byte address; those 5 bytes are
            // subtracted from size below to get the data length.
            int unit = din.readUByte();
            long baseaddr = din.readUInt();

            if (unit != 8 && unit != 16 && unit != 32) {
                thif.error("invalid unit: " + unit);

                // The remaining payload is read and discarded, so the next command is read from
                // the right place in the stream.
                byte[] flat = new byte[size - 5];
                din.readFully(flat);

                return;
            }

            // For example, size 13 with unit 16 leaves 8 data bytes, which is 4 units.
            int numUnits = (size - 5) / (unit / 8);

            // The data must divide evenly into units; for example, size 8 with unit 16 leaves 3
            // bytes, remainder 1, and is rejected after draining.
            if (((size - 5) % (unit / 8)) != 0) {
                thif.error(
                    "invalid payload size: size=" + size + ", unit=" + unit);

                byte[] flat = new byte[size - 5];
                din.readFully(flat);

                return;
            }

            long[] buf = new long[numUnits];

            if (unit == 8) {
                for (int i = 0; i < numUnits; i++) {
                    buf[i] = din.readUByte();
                }
            }
            else if (unit == 16) {
                for (int i = 0; i < numUnits; i++) {
                    buf[i] = din.readUShort();
                }
            }
            else if (unit == 32) {
                for (int i = 0; i < numUnits; i++) {
                    buf[i] = din.readUInt();
                }
            }
            else {
                throw new ProgrammingErrorException("shouldn't get here!");
            }

            for (Iterator itr = virtualMemoryHandlerList.iterator();
                itr.hasNext();) {
                // A false result passes the write on to the next handler.
                if (!((VirtualMemoryHandler) itr.next()).handleWrite(
                    baseaddr,
                    unit,
                    numUnits,
                    buf)) {
                    continue;
                }

                synchronized (dout) {
                	if (thif.hasSentExitCmd()) { return; }
                    // The acknowledgement carries no payload.
                    thif.writeHeader(dout, MEMORY_WRITE_RESPONSE, 0);
                    dout.flush();
                }

                // Only the first handler that returns true acknowledges. If none returns true, the
                // SUT gets no response.
                break;
            }
        }
    };

    private Command MEMORY_WRITE_RESPONSE = new Command(
        3,
        "MEMORY_WRITE_RESPONSE")
    {
    };
}
