/*
 * Tunnels byte-stream sockets to the target over the THIF connection, with windowed flow control
 * for each socket. doConnect sizes a fixed array of Socket slots from connection attributes and
 * registers four commands. openSocket or an incoming SOCKET_OPEN binds a name to a slot, pairing
 * the local id with the remote one. Client threads write into a socket's tx ring and read from its
 * rx ring, then call requestDoWork. doWork sends tx data up to the remote's free receive space,
 * and sends SOCKET_STATE acks for bytes read locally. Incoming SOCKET_DATA fills rx rings, and
 * incoming SOCKET_STATE frees remote receive space.
 */
package ti.chimera.esf.sut.thif;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import ti.chimera.esf.sut.TunnelledSocket;
import ti.exceptions.ProgrammingErrorException;
import ti.io.BetterDataInputStream;
import ti.io.BetterDataOutputStream;

public class SocketModule extends Module {
    public SocketModule(THIFSUTConnection thif) {
        super(6, thif);
    }

    /**
     * Returned by getTxData when nothing can be sent.
     */
    private static byte[] EMPTY_BUF = new byte[0];
    private Socket sockets[];
    private BetterDataOutputStream dout;
    /**
     * Largest payload of one SOCKET_DATA command; each socket's buffers are also sized at 100
     * times this.
     */
    private int maxDataCommandSize;
    private byte lastSockId = 0;

    public void doConnect(BetterDataOutputStream dout, Map attr) {
        this.dout = dout;

        // Both attributes must be present as Numbers; a missing key makes intValue throw
        // NullPointerException.
        maxDataCommandSize = ((Number)attr.get("THIF_MAX_DATA_COMMAND_BYTES")).intValue();
        sockets = new Socket[((Number)attr.get("THIF_MAX_SOCKETS")).intValue()];
        for(int i=0; i<sockets.length; i++) {
            // Every slot gets the same buffer size, which SOCKET_DATA relies on when it checks
            // sizes against slot 0. A limit of 512 bytes per command gives 51200-byte rx and tx
            // rings.
            sockets[i] = new Socket(100*maxDataCommandSize);
        }

        thif.registerCommand(SOCKET_OPEN);
        thif.registerCommand(SOCKET_CLOSE);
        thif.registerCommand(SOCKET_DATA);
        thif.registerCommand(SOCKET_STATE);
    }

    public void doDisconnect() {
        // Marks every socket closed, so blocked reads, writes and flushes throw EOFException on
        // their next poll.
        if(sockets != null) for(int i=0; i<sockets.length; i++) sockets[i].close();
        sockets = null;
        dout = null;

        synchronized(this) {
            notifyAll();
        }
    }

    public void doWork() {
        if(dout == null) return;

        try {
            doSendData();
            // send socket-state immediately after data...
            doSendState();
            // One flush covers both the data commands and the state command written above.
            dout.flush();
        }
        catch(NullPointerException e) { // if dout becomes null while we're still working

        }
        catch(IOException e) {
            thif.handleIOException(e);
        }
    }

    // "dout" is already synchronized within this method
    //
    private void doSendData() throws IOException {
        // Works in round-robin passes: each pass sends at most maxDataCommandSize bytes per
        // socket, and passes repeat while any socket still has sendable data. With a 256-byte
        // limit and 600 sendable bytes, a socket sends 256, 256 and then 88 over three passes,
        // interleaved with the other sockets.
        boolean hasMoreToSend = true;
        while(hasMoreToSend) {
            hasMoreToSend = false;

            for(int i=0; i<sockets.length; i++) {
                // A socket sends only once both ids are set (> 0); -1 marks an id not yet
                // assigned.
                if(sockets[i].sockId > 0 && sockets[i].remoteSockId > 0 && sockets[i].hasTxDataToSend()) {
                    byte buf[] = sockets[i].getTxData(maxDataCommandSize);

                    synchronized(dout) {
                        // The payload size counts the one-byte remote socket id plus the data.
                        thif.writeHeader(dout,SOCKET_DATA, buf.length+1);
                        dout.writeUByte(sockets[i].remoteSockId);
                        dout.write(buf);
                    }

                    if(sockets[i].hasTxDataToSend()) hasMoreToSend = true;
                }
            }
        }
    }

    // "dout" is already synchronized within this method
    //
    private void doSendState() throws IOException {
        // each entry is a 1-byte socket id followed by a 4-byte read count
        byte buf[] = new byte[5*sockets.length];
        int bufCnt = 0;

        for(int i=0; i<sockets.length; i++) {
            int readCnt;
            // getRxReadCount returns nonzero only once the quarter-buffer threshold is reached,
            // and it resets the count, so each read byte is acked once.
            if(sockets[i].sockId > 0 && sockets[i].remoteSockId > 0 && (readCnt=sockets[i].getRxReadCount()) > 0) {
                synchronized(this) {
                    // These running totals feed only the diagnostic print for when more bytes are
                    // acked than were received.
                    bytesAcked += readCnt;
                    if(bytesAcked > bytesReceived) System.err.println(bytesAcked+" > "+bytesReceived);
                }

                buf[bufCnt++] = sockets[i].remoteSockId;
                // The count goes out big-endian: 0x00012345 becomes 00 01 23 45.
                buf[bufCnt++] = (byte)((readCnt>>24)&0xff);
                buf[bufCnt++] = (byte)((readCnt>>16)&0xff);
                buf[bufCnt++] = (byte)((readCnt>>8)&0xff);
                buf[bufCnt++] = (byte)((readCnt)&0xff);
            }
        }

        // No SOCKET_STATE is written when no socket has reached its ack threshold.
        if(bufCnt > 0) {
            synchronized(dout) {
                thif.writeHeader(dout,SOCKET_STATE,bufCnt);
                dout.write(buf,0,bufCnt);
            }
        }
    }

    // return the socket with this name, or allocate a free one
    //
    private synchronized Socket allocSocket(String name) {
        // idx ends at the last free slot found, and a matching name returns at once, so a name
        // opened twice shares one slot.
        int idx = 0;
        for(int i=0; i<sockets.length; i++) {
            if(sockets[i].name == null) idx = i;
            else if(sockets[i].name.equals(name)) return sockets[i];
        }
        // If no slot was free, idx stays 0 and slot 0 is in use, so the call throws.
        if(sockets[idx].name == null) {
            sockets[idx].name = name;
            // Ids count up from 1. Past 127 the byte wraps negative and starts again at 1.
            lastSockId++;
            if(lastSockId < 0) lastSockId = 1;
            // An id is assigned only when a slot is first named; an existing socket keeps its id.
            sockets[idx].sockId = lastSockId;
            return sockets[idx];
        }

        throw new ProgrammingErrorException("could not open another socket");
    }

    // Callable from clients
    //
    public Socket openSocket(String name) {
        if(dout == null) return null;


        // The slot is claimed here even when the open command below is not sent.
        Socket socket = allocSocket(name);

        // only try to send to target if we haven't sent the exit cmd yet!
        //
        try {
            synchronized(dout) {
                if(!thif.hasSentExitCmd()) {
                    byte nameBytes[] = name.getBytes();
                    // The payload is a 2-byte name length, the name bytes in the platform default
                    // charset, a 1-byte local id, a 4-byte rx size and a 4-byte tx size, so 11
                    // plus the name length.
                    thif.writeHeader(dout,SOCKET_OPEN, 11+nameBytes.length);
                    dout.writeUShort(nameBytes.length);
                    dout.write(nameBytes);
                    dout.writeUByte(socket.sockId);
                    dout.writeUInt(socket.rxBuf.length);
                    dout.writeUInt(socket.txBuf.length);
                    dout.flush();
                    thif.requestDoWork();
                    return socket;
                }
            }
        }
        catch(NullPointerException e) { // if dout becomes null while we're still working

        }
        catch(IOException e) {
            thif.handleIOException(e);
        }

        // null means not connected, exit command already sent, or a failed write.
        return null;
    }

    // SOCKET_OPEN
    //
    private Command SOCKET_OPEN = new Command(0, "SOCKET_OPEN") {
        public void processCommand(BetterDataInputStream din, int size) throws IOException {
            // The lookup is by name, so a socket opened locally is paired with the remote one; an
            // unknown name takes a free slot.
            Socket socket = allocSocket(thif.readString(din));
            // The id is read unsigned and cast to byte, so only remote ids 1 to 127 pass the > 0
            // checks before sending.
            socket.remoteSockId = (byte)din.readUByte();
            // The remote's receive size limits how many unacked bytes getTxData may send, and a
            // count of 0 opens the full window.
            socket.remoteRxBufSz = (int)din.readUInt();
            socket.remoteRxBufCnt = 0;
            din.readUInt(); // remote tx buffer size, unused
            // Tx data may have been waiting for remoteSockId, so doWork is asked to send it.
            thif.requestDoWork();
        }
    };

    private long bytesReceived=0,bytesAcked=0;

    // SOCKET_CLOSE
    //
    private Command SOCKET_CLOSE = new Command(1, "SOCKET_CLOSE") {
        public void processCommand(BetterDataInputStream din, int size) throws IOException {
            throw new ProgrammingErrorException("unimplemented");
        }
    };

    // SOCKET_DATA
    //
    private Command SOCKET_DATA = new Command(2, "SOCKET_DATA") {
        public void processCommand(BetterDataInputStream din, int size) throws IOException {
            // no socket can take more data than its rx buffer holds
            if(size < 1 || (sockets.length > 0 && size-1 > sockets[0].rxBuf.length))
                throw new IOException("invalid SOCKET_DATA size: "+size);
            // This id is the local sockId, which this side sent in SOCKET_OPEN.
            byte sockId = (byte)din.readUByte();
            byte buf[] = new byte[size-1];
            // The payload is read before the id is matched, so the data for an unknown id is still
            // fully consumed.
            din.readFully(buf);

            for(int i=0; i<sockets.length; i++) {
                if(sockets[i].sockId==sockId) {
                    synchronized(SocketModule.this) {
                        bytesReceived += buf.length;
                    }
                    sockets[i].processRxData(buf);
                    return;
                }
            }

            thif.error("bogus sockId="+sockId+"... has this socket been closed?");
        }
    };

    // SOCKET_STATE
    //
    private Command SOCKET_STATE = new Command(3, "SOCKET_STATE") {
        public void processCommand(BetterDataInputStream din, int size) throws IOException {
            // Each entry is 5 bytes, a one-byte local socket id and a 4-byte count the remote has
            // read; entries for unknown ids are skipped.
            for(int i=0; i<size; i+=5) {
                byte sockId = (byte)din.readUByte();
                int readCnt = (int)din.readUInt();
                for(int j=0; j<sockets.length; j++) {
                    if(sockets[j].sockId == sockId) {
                        // Frees that many bytes of the remote's receive window.
                        sockets[j].decrementRemoteRxBufCnt(readCnt);
                        break;
                    }
                }
            }
        }
    };

    /**
     * One tunnelled connection slot. rxBuf and txBuf are ring buffers in which the Idx field is
     * the next write position and the Cnt field is how many unread bytes lie behind it. Waiting
     * threads poll on the Socket monitor.
     */
    class Socket implements TunnelledSocket.Socket {
        String name;
        private boolean closed=false;

        byte sockId=-1, remoteSockId=-1;
        /**
         * remoteRxBufSz is the remote's receive size; remoteRxBufCnt is bytes sent but not yet
         * acked by SOCKET_STATE.
         */
        private int remoteRxBufSz, remoteRxBufCnt;

        byte rxBuf[];
        /**
         * rxReadCnt counts bytes read since the last ack.
         */
        int rxBufCnt, rxBufIdx, rxReadCnt;

        byte txBuf[];
        int txBufCnt, txBufIdx;

        Socket(int bufSz) {
            rxBuf = new byte[bufSz];
            txBuf = new byte[bufSz];
        }

        public String toString() {
            return "[" + name + ": sockId="+sockId
                          + ", remoteSockId="+remoteSockId
                          + ", rxBufCnt="+rxBufCnt
                          + ", rxReadCnt="+rxReadCnt
                          + ", txBufCnt="+txBufCnt
                   +"]";
        }

        public InputStream getInputStream() {
            return new InputStream() {
                public int read(byte b[], int off, int len) throws IOException {
                    int nread = 0;
                    while(len > 0) {
                        ensureOpen();

                        int n=0;

                        synchronized(rxBuf) {
                            if(rxBufCnt > 0) {
                                // The oldest unread byte sits rxBufCnt behind the write index:
                                // length 8, rxBufIdx 2 and rxBufCnt 5 give (8+2-5)%8 = 5, so the
                                // bytes lie at 5, 6, 7, 0 and 1.
                                int idx = (rxBuf.length+rxBufIdx-rxBufCnt) % rxBuf.length;

                                // we are read-locked, so let's just grab as much as we can...
                                //
                                n = Math.min(len,Math.min(rxBufCnt,rxBuf.length-idx));

                                // The copy stops at the array end; in that example 3 bytes are
                                // copied here, and the next loop pass takes the 2 at indexes 0 and
                                // 1.
                                System.arraycopy(rxBuf, idx, b, off, n);
                            }
                            if(n > 0) {
                                synchronized(Socket.this) {
                                    rxBufCnt -= n;
                                    rxReadCnt += n;

                                    nread += n;
                                    len  -= n;
                                    off += n;
                                }

                                // Reading frees space that may need acking, so doWork is asked to
                                // run.
                                thif.requestDoWork();
                                continue; // if there's more available, try to continue...
                            }
                        }

                        if(n != 0) continue; // yes... continue here, not "break"
                        // Returns a partial read instead of blocking once some bytes are in, and
                        // blocks only while nothing has been read. A len of 0 returns 0; the
                        // stream never returns -1, and a closed socket throws EOFException.
                        if(nread > 0) break; // no more data available...

                        // block and retry
                        //
                        synchronized(Socket.this) {
                            try {
                                // Waits at most 100 ms, or until processRxData wakes it, then
                                // rechecks closed and the buffer.
                                Socket.this.wait(100);
                            } catch (InterruptedException e) { }
                        }
                    }

                    return nread;
                }

                public int read() throws IOException {
                    while(true) {
                        ensureOpen();
                        synchronized(rxBuf) {
                            if(rxBufCnt > 0) {
                                int idx = (rxBuf.length+rxBufIdx-rxBufCnt) % rxBuf.length;
                                // Masked to 0..255 as InputStream.read requires.
                                int c = rxBuf[idx]&0xff;

                                synchronized(Socket.this) {
                                    rxBufCnt--;
                                    rxReadCnt++;
                                }

                                thif.requestDoWork();

                                return c;
                            }
                        }

                        // block and retry
                        //
                        synchronized(Socket.this) {
                            try {
                                Socket.this.wait(100);
                            } catch (InterruptedException e) { }
                        }
                    }
                }

            };
        }

        void processRxData(byte data[]) {
            synchronized(rxBuf) {
                // Free space is the length minus the unread count.
                if(data.length > rxBuf.length - rxBufCnt) {
                    throw new ProgrammingErrorException("target sent us too much data");
                }

                for(int i=0; i<data.length; i++) {
                    rxBuf[rxBufIdx] = data[i];
                    rxBufIdx=(rxBufIdx+1)%rxBuf.length;
                    rxBufCnt++;
                }
            }

            synchronized(this) {
                // Wakes readers waiting on the Socket monitor.
                notifyAll();
            }
        }

        // returns the bytes read since the last ack once they reach a quarter
        // of the rx buffer, otherwise zero
        //
        synchronized int getRxReadCount() {
            int readCnt = rxReadCnt;
            // With a 51200-byte buffer the threshold is 12800 bytes.
            if(4*readCnt >= rxBuf.length) {
                rxReadCnt = 0;
                return readCnt;
            }
            return 0;
        }

        public OutputStream getOutputStream() {
            return new OutputStream() {
                public void write(int b) throws IOException {
                    while(true) {
                        ensureOpen();
                        synchronized(txBuf) {
                            // A full buffer asks doWork to drain it, then waits up to 100 ms and
                            // retries.
                            if(txBufCnt < txBuf.length) {
                                txBuf[txBufIdx] = (byte)b;
                                txBufCnt++;
                                txBufIdx=(txBufIdx+1)%txBuf.length;
                                return;
                            }

                            thif.requestDoWork();
                        }

                        // block and retry
                        //
                        synchronized(Socket.this) {
                            try {
                                Socket.this.wait(100);
                            } catch (InterruptedException e) { }
                        }
                    }
                }

                // block waiting for data to be sent
                //
                public void flush() throws IOException {
                    // Returns once getTxData has taken every byte, not when the remote has read
                    // them. A closed socket throws, since nothing drains it any more.
                    while(txBufCnt > 0) {
                        ensureOpen();
                        synchronized(Socket.this) {
                            thif.requestDoWork();
                            try {
                                Socket.this.wait(100);
                            } catch (InterruptedException e) { }
                        }
                    }
                }

            };
        }

        // called by "getTxData" and "hasTxDataToSend"
        //
        private int getNumBytesToSend() {
            // Sendable bytes are limited both by buffered data and by the remote's free space: 500
            // buffered, with a size of 1000 and 800 unacked, gives 200.
            return Math.min(txBufCnt,remoteRxBufSz-remoteRxBufCnt);
        }

        // called by process SOCKET_STATE
        //
        void decrementRemoteRxBufCnt(int readCnt) {
            boolean needsRequestDoWork;
            synchronized(txBuf) { // this gets locked by "getTxData"
                if(readCnt > remoteRxBufCnt) throw new ProgrammingErrorException("this should not happen: readCnt="+readCnt+", remoteRxBufCnt="+remoteRxBufCnt);
                // Work is requested only when the window was full, since only then had doSendData
                // stopped sending for this socket.
                needsRequestDoWork = remoteRxBufCnt == remoteRxBufSz;
                remoteRxBufCnt -= readCnt;
            }
            if(needsRequestDoWork) {
                // always do this last
                //
                thif.requestDoWork();
            }
        }

        // whether there is data to send to target socket
        // called from doSendData
        //
        boolean hasTxDataToSend() { return getNumBytesToSend() > 0; }

        // get data to send to target socket
        // called from doSendData
        //
        byte[] getTxData(int max) {
            byte buf[];

            synchronized(txBuf) {
                // n is 0 when the buffer is empty or the remote window is full.
                int n = Math.min(max, getNumBytesToSend());
                if(n == 0) return EMPTY_BUF;

                buf = new byte[n];
                for(int i=0; i<buf.length; i++) {
                    // The read index is recomputed each step as txBufCnt shrinks, so bytes are
                    // taken oldest to newest.
                    buf[i]= txBuf[(txBuf.length+txBufIdx-txBufCnt)%txBuf.length];
                    txBufCnt--;
                }

                // Sent bytes count against the window until SOCKET_STATE acks them.
                this.remoteRxBufCnt += n;
            }

            synchronized(this) {
                // Wakes writers and flush callers waiting on the Socket monitor for buffer space.
                notifyAll();
            }
            return buf;
        }

        public synchronized void close() {
            // Only the flag is set and the buffers are left as they are; ensureOpen reports the
            // close to users of the streams.
            closed = true;
        }

        final void ensureOpen() throws IOException {
            if(closed) throw new EOFException(name);
        }
    }

}
