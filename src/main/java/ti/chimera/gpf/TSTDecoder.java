/*
 * Runs a thread that reads framed packets from a node's input stream, turns each into a primitive,
 * trace or system-primitive event and hands it to the routing context, while the send methods
 * write events back to the node in the same frame layout. A frame is a 0x02 start byte, a flags
 * byte, a two-byte little-endian length, a four-byte little-endian time, len-4 payload bytes and a
 * 0x0a end byte. The constructor starts the thread itself, and stopDecoder ends the loop and
 * closes both streams. Sends lock on the shared output stream so their frames do not mix.
 */
package ti.chimera.gpf;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import ti.chimera.Main;
import ti.chimera.gpf.event.GPFPrimitiveEvent;
import ti.chimera.gpf.event.GPFSystemPrimitiveEvent;
import ti.chimera.gpf.event.GPFTraceEvent;
import ti.chimera.service.RoutingService;

public class TSTDecoder extends Thread {
    /**
     * Routing context of the registry's "esf routing" service; each decoded event is passed to its
     * sendEvent.
     */
    private RoutingService.RoutingContext rctx;
    private boolean running = true;
    private Main main;
    /**
     * Node this decoder serves: stamped on incoming events and compared with event sources in the
     * send methods.
     */
    private int nodeId;
    private InputStream in;
    private OutputStream out;

    public TSTDecoder(Main main, int nodeId, InputStream in, OutputStream out) {
        super("tst decoder");
        this.main = main;
        this.nodeId = nodeId;
        this.in = in;
        this.out = out;
        this.rctx = ((RoutingService) main.getRegistry().getService("esf routing")).getRoutingContext();
        // Started last, once in, out and the routing context are assigned, because run uses them
        // at once.
        start();
    }

    public void run() {
        // MAX_PRIORITY is 10, so the reader runs at priority 8.
        setPriority(Thread.MAX_PRIORITY-2);
        boolean resynch = true;
        byte[] b = new byte[7];
        while(running) {
            try {
                // Skips any bytes before the 0x02 start byte, so after a bad frame the loop picks
                // up at the next start byte.
                expect(0x02, resynch);

                readData(b);
                int flags = b[0] & 0xff;
                // The top two bits must be binary 10; e.g. flags 0xa0 passes (0xa0 & 0xc0 = 0x80)
                // and its type is 0xa0 & 0x30 = 0x20, a trace packet.
                if ((flags & 0xc0) != 0x80) {
                    throw new Exception("version mismatch: "+toHexByte(flags));
                }
                int type = flags & 0x30;
                // Length is little-endian: bytes 0x10 0x00 give 16, that is 4 time bytes plus 12
                // payload bytes.
                int len = (b[1] & 0xff) | ((b[2] & 0xff)<<8);
                // Time is built little-endian into a signed int, so a top byte of 0x80 or more
                // gives a negative value.
                int time = (b[3] & 0xff) | ((b[4] & 0xff)<<8) | ((b[5] & 0xff)<<16) | ((b[6] & 0xff)<<24);

                // Sequence number is wall-clock milliseconds modulo 100000, so it lies in 0..99999
                // and wraps every 100 seconds.
                int seqnr = (int) (System.currentTimeMillis() % 100000);

                // Below 4 the payload size len-4 would be negative.
                if (len < 4) {
                    throw new Exception("invalid packet length: "+len);
                }

                // len includes the 4 time bytes
                if (type == 0x10) {
                    byte[] trace = readData(len-4);
                    // Primitive payloads need at least 16 bytes: the source, PCO and destination
                    // names and the four-byte opcode that GPFPrimitiveEvent reads.
                    if (trace.length < 16) {
                        throw new Exception("packet too short: "+len);
                    }
                    rctx.sendEvent(new GPFPrimitiveEvent(nodeId, time, seqnr, trace));
                } else if (type == 0x20) {
                    byte[] trace = readData(len-4);
                    // At least the 8 name bytes that GPFPrintoutEvent reads for the stream name
                    // and skips for the message.
                    if (trace.length < 8) {
                        throw new Exception("packet too short: "+len);
                    }
                    rctx.sendEvent(new GPFTraceEvent(nodeId, time, seqnr, trace));
                } else if (type == 0x30) {
                    byte[] trace = readData(len-4);
                    if (trace.length < 8) {
                        throw new Exception("packet too short: "+len);
                    }
                    rctx.sendEvent(new GPFSystemPrimitiveEvent(nodeId, time, seqnr, trace));
                } else {
                    throw new Exception("unknown packet type");
                }
                // A missing 0x0a is not an error: expect skips and logs bytes until one arrives.
                expect(0x0a, false);
            } catch(IOException e) {
                // The end of the input or a failed read stops the decoder; other errors
                // resynchronise on the next frame.
                e.printStackTrace();
                stopDecoder();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopDecoder() {
        // Clearing the flag ends the run loop after its current pass.
        running = false;
        try {
            in.close();
            out.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads until a byte equal to c arrives, logging each other byte at debug level 0; end of
     * input surfaces as EOFException from read.
     */
    private void expect(int c, boolean repeat) throws IOException {
        while(true) {
            int v = read();
            if (v == c) {
                break;
            }
            main.debug(0, nodeId+": expected "+toHexByte(c)+", got "+toHexByte(v));
        }
    }

    /**
     * Turns end of input (-1) into an EOFException so callers never take -1 as a byte value.
     */
    private int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("end");
        }
        return b;
    }

    private byte[] readData(int n) throws IOException {
        return readData(new byte[n]);
    }

    /**
     * Loops because one InputStream.read may fill fewer bytes than asked; returns the same array
     * once it is full, and an empty array returns at once.
     */
    private byte[] readData(byte[] b) throws IOException {
        int len = b.length;
        for(int i=0; i<len;) {
            int read = in.read(b, i, len-i);
            if (read < 0) {
                throw new EOFException();
            }
            i += read;
        }
        return b;
    }

    /**
     * Masks to the low 8 bits and pads to two digits: 5 gives "05", 0x1ff gives "ff".
     */
    private String toHexByte(int x) {
        String s = Integer.toHexString(x & 0xff);
        if (s.length() < 2) {
            s = "0"+s;
        }
        return s;
    }

    private byte[] stringToBytes(String s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(baos);
        out.print(s);
        out.flush();
        return baos.toByteArray();
    }

    public void send(GPFTraceEvent te) throws IOException {
        // Events whose source is this decoder's own node are dropped, so packets read from a node
        // are not written back to it.
        if (te.getSourceNodeId() != nodeId) {
            try {
                // Holding the lock on out for the whole frame keeps frames from concurrent sends
                // apart; flush comes after release.
                synchronized(out) {
                    byte[] b = te.getRaw();
                    out.write(0x02);
                    // 0xa0 is version bits 0x80 plus type 0x20, which run decodes into a
                    // GPFTraceEvent.
                    out.write(0xa0);
                    // Written low byte first, as run reads it; e.g. a 300-byte payload gives 304 =
                    // 0x130, sent as 0x30 0x01.
                    int len = b.length+4; // add 4 for time field
                    out.write(len & 0xff);
                    out.write((len>>8) & 0xff);
                    // The time field is always sent as zero.
                    long delta = 0;
                    out.write((byte) (delta & 0xff));
                    out.write((byte) ((delta>>8) & 0xff));
                    out.write((byte) ((delta>>16) & 0xff));
                    out.write((byte) ((delta>>24) & 0xff));
                    main.debug(0,nodeId+": send GPFTraceEvent:"+new String(b));
                    out.write(b);
                    out.write(0x0a);
                }
                out.flush();
            } catch(EOFException e) {
                stopDecoder();
            }
        }
    }

    public void send(GPFSystemPrimitiveEvent spe) throws IOException {
        if (spe.getSourceNodeId() != nodeId) {
            try {
                synchronized(out) {
                    byte[] b = spe.getRaw();
                    out.write(0x02);
                    // 0xb0 is version 0x80 plus type 0x30, which run decodes into a
                    // GPFSystemPrimitiveEvent.
                    out.write(0xb0);
                    int len = b.length+4; // add 4 for time field
                    out.write(len & 0xff);
                    out.write((len>>8) & 0xff);
                    long delta = 0;
                    out.write((byte) (delta & 0xff));
                    out.write((byte) ((delta>>8) & 0xff));
                    out.write((byte) ((delta>>16) & 0xff));
                    out.write((byte) ((delta>>24) & 0xff));
                    main.debug(0,nodeId+": send GPFSystemPrimitiveEvent:"+new String(b));
                    out.write(b);
                    out.write(0x0a);
                }
                out.flush();
            } catch(EOFException e) {
                stopDecoder();
            }
        }
    }

    public void send(GPFPrimitiveEvent pe) throws IOException {
        if (pe.getSourceNodeId() != nodeId) {
            try {
                synchronized(out) {
                    byte[] b = pe.getRaw();
                    out.write(0x02);
                    // 0x90 is version 0x80 plus type 0x10, which run decodes into a
                    // GPFPrimitiveEvent.
                    out.write(0x90);
                    int len = b.length+4; // add 4 for time field
                    out.write(len & 0xff);
                    out.write((len>>8) & 0xff);
                    long delta = 0;
                    out.write((byte) (delta & 0xff));
                    out.write((byte) ((delta>>8) & 0xff));
                    out.write((byte) ((delta>>16) & 0xff));
                    out.write((byte) ((delta>>24) & 0xff));
                    main.debug(0,nodeId+": send GPFPrimitiveEvent :"+new String(b));
                    out.write(b);
                    out.write(0x0a);
                }
                out.flush();
            } catch(EOFException e) {
                stopDecoder();
            }
        }
    }
}
