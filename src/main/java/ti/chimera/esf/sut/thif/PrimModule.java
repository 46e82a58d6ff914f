/*
 * Sends and receives primitives over the THIF connection, one outgoing primitive at a time.
 * doConnect stores the output stream, creates a one-permit semaphore and registers the two
 * commands. sendPrimitive takes the permit and writes a PRIMITIVE_INDICATION that asks for an
 * explicit response. The incoming PRIMITIVE_RESPONSE returns the permit, so a second send blocks
 * until the first is answered. Incoming indications are decoded into primitives and handed to the
 * connection, and a response is written first when the sender's flags ask for one.
 */
package ti.chimera.esf.sut.thif;

import java.io.IOException;
import java.util.Map;

import ti.chimera.esf.event.Primitive;
import ti.exceptions.InvalidConnectionStateException;
import ti.io.BetterDataInputStream;
import ti.io.BetterDataOutputStream;
import ti.pub.Semaphore;
import ti.th.prim.puf.PrimHdr;

public class PrimModule extends Module {
    public PrimModule(THIFSUTConnection thif) {
        super(1, thif);
    }

    /**
     * Has one permit, held from sending an indication until its PRIMITIVE_RESPONSE arrives.
     */
    private Semaphore sendPrimSemaphore;
    /**
     * Sequence number for outgoing indications; it is incremented only after a complete write and
     * flush.
     */
    private int seqn = 0;
    private BetterDataOutputStream dout;

    public void doConnect(BetterDataOutputStream dout, Map attr) {
        this.dout = dout;
        sendPrimSemaphore = new Semaphore(1);

        thif.registerCommand(PRIMITIVE_INDICATION);
        thif.registerCommand(PRIMITIVE_RESPONSE);
    }

    public void doDisconnect() {
        sendPrimSemaphore.dispose();
        sendPrimSemaphore = null;
        dout = null;
    }

    public void sendPrimitive(Primitive prim) {
        // The fields are copied to locals so that a concurrent doDisconnect, which nulls them,
        // cannot change them mid-call; a null dout ends in the NullPointerException handler.
        Semaphore sendPrimSemaphore = this.sendPrimSemaphore;
        BetterDataOutputStream dout = this.dout;

        if(!thif.isStarted()) return;

        if(sendPrimSemaphore != null) {
            sendPrimSemaphore.down();

            try {
                byte flat[];
                // The connection is locked before dout, and the started check is repeated under
                // the dout lock; if the connection stopped in between, the permit is given back
                // because no response will come.
                synchronized(thif) {
                    flat = thif.flattenPrimitive0(prim);
                    // 9 header bytes: a 4-byte timestamp, a 4-byte sequence number and 1 flags
                    // byte, followed by the flattened primitive.
                    int cmdSize = 9 + flat.length;

                    synchronized(dout) {
                        if(!thif.isStarted()) {
                            sendPrimSemaphore.up();
                            return;
                        }

                        thif.writeHeader(dout, PRIMITIVE_INDICATION, cmdSize);
                        dout.writeUInt(0);   // timestamp
                        dout.writeUInt(seqn);
                        dout.writeUByte(2);  // boolean 8-bit: require explicit prim response
                        dout.write(flat, 0, flat.length);
                        dout.flush();
                        seqn++;
                    }
                }
            }
            catch(InvalidConnectionStateException ex) {
            }
            catch(NullPointerException e) {
            }
            catch(IOException e) {
                thif.handleIOException(e);
                // A failed write gets no response, so the permit is returned here.
                if(sendPrimSemaphore != null) sendPrimSemaphore.up();
            }
        }
    }

    // PRIMITIVE_INDICATION
    //
    private Command PRIMITIVE_INDICATION = new Command(0, "PRIMITIVE_INDICATION") {
        public void processCommand(BetterDataInputStream din, int size) throws IOException  {
            long timeStamp = din.readUInt();
            long seqn = din.readUInt();
            int flags = din.readUByte();
            // Bit 0 of the flags carries the handled state and bit 1 asks for a
            // PRIMITIVE_RESPONSE; flags 3 sets both.
            boolean handled = (flags&0x01) == 0x01;
            boolean respond = (flags&0x02) == 0x02;

            // The 9 header bytes are already read, so the remaining size-9 bytes are the flattened
            // primitive.
            if(size < 9) throw new IOException("invalid PRIMITIVE_INDICATION size: "+size);
            byte flat[] = new byte[size-9];
            din.readFully(flat);

            if(respond) {
                synchronized(dout) {
                    // The zero-length response is written before decoding, so the sender's permit
                    // does not wait on local handling.
                    if(thif.isStarted()) thif.writeHeader(dout, PRIMITIVE_RESPONSE, 0);
                }
            }

            Primitive prim = thif.manufacturePrimitive0(flat);
            ((PrimHdr)prim).putPrimitiveHandled(handled);
            ((PrimHdr)prim).putTimeStamp(timeStamp);
            ((PrimHdr)prim).putSequenceNumber((int)seqn);

            thif.handlePrimitive0(prim);
        }
    };

    // PRIMITIVE_RESPONSE
    //
    private Command PRIMITIVE_RESPONSE = new Command(1, "PRIMITIVE_RESPONSE") {
        public void processCommand(BetterDataInputStream din, int size) throws IOException {
            // Releases the permit taken in sendPrimitive; any payload is not read.
            sendPrimSemaphore.up();
        }
    };

}
