package ti.series;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Helper class which maintains a lookup table in scratch file to and from
 * integers and longs.
 * <p>
 * NOTE: The one assumption which this class makes is that once a pair has been
 * inserted in to the table, it will never change for the life of the table. This
 * can easily be enforced my synchronizing on writes when this is expected
 * behavior.
 * 
 */
class LookupTable {
    /**
     * Entry idx is stored as an 8-byte big-endian long at byte offset 8*idx.
     */
    private File file;

    private RandomAccessFile lookupFile;
    private static final int BUF_SIZE = 1000;
    /**
     * Holds entries base through base+999 in memory. Entries below base live only in the file.
     * After every put, base <= size <= base + BUF_SIZE.
     */
    private final long[] buf = new long[BUF_SIZE];
    private long base = 0;
    private long size = 0;

    LookupTable() throws IOException {
        file = File.createTempFile("idx", null, null);
        file.createNewFile();
        file.deleteOnExit();
        lookupFile = new RandomAccessFile(file, "rw");
    }

    /* (non-Javadoc)
     * @see Object#finalize()
     */
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    synchronized void dispose() throws IOException {
        lookupFile.close();
        file.delete();
    }

    synchronized long get(long idx) throws IOException {
        // Returns -1 when idx is out of range, and also for gaps that put filled. Slots in buf at
        // or beyond size may hold old values, and the size check keeps them unreadable.
        if (0 <= idx && idx < size) {
            if (idx >= base)
                return buf[(int) (idx - base)];

            lookupFile.seek(8 * idx);
            return readLong();
        }
        return -1;
    }

    /**
     * 
     * @param idx --
     * @param val --
     */
    synchronized void put(long idx, long val) throws IOException {

        // Entries are filled in order, so skipped positions between size and idx become -1. This
        // is what keeps idx - base at most BUF_SIZE inside putImpl.
        for (long tmp = size; tmp < idx; tmp++) {
            putImpl(tmp, -1);
        }

        putImpl(idx, val);

        if (idx >= size)
            size = idx + 1;
    }

    /**
     * Shared by every table, and it is locked during flushes. 8000 bytes is BUF_SIZE longs of 8
     * bytes each.
     */
    private static ByteArrayOutputStream bos = new ByteArrayOutputStream(8000);

    private void putImpl(long idx, long val) throws IOException {
        if (idx < base) {
            lookupFile.seek(8 * idx);
            writeLong(val);
        } else {
            int tidx = (int) (idx - base);
            synchronized (bos) {
                // Only one shift of the window is handled here. For example, with base 0, putting
                // idx 1000 writes buf to bytes 0 to 7999, sets base to 1000, and stores the value
                // in buf[0].
                if (tidx >= buf.length) {
                    bos.reset();
                    DataOutputStream dos = new DataOutputStream(bos);
                    for (int i = 0; i < buf.length; i++) {
                        // DataOutputStream writes big-endian, which matches writeLong, so both
                        // write paths produce the same file layout.
                        dos.writeLong(buf[i]);
                    }
                    lookupFile.seek(8 * base);
                    lookupFile.write(bos.toByteArray());
                    base = base + buf.length;
                    tidx = tidx - buf.length;
                }
            }
            buf[tidx] = val;
        }
    }

    /**
     * Returns the size of this LookupTable.
     * 
     * @return Returns size.
     */
    long size() throws IOException {
        return size;
    }

    /**
     * This scratch buffer is shared by readLong and writeLong. It is only used from synchronized
     * get and put.
     */
    private byte[] longbuf = new byte[8];

    /**
     * Reads a long from the current position of <code>file</code>.
     * 
     * @see java.io.DataInputStream#readLong()
     */
    private final long readLong() throws IOException {
        lookupFile.read(longbuf);
        int b0 = longbuf[0] & 0xff;
        int b1 = longbuf[1] & 0xff;
        int b2 = longbuf[2] & 0xff;
        int b3 = longbuf[3] & 0xff;
        int b4 = longbuf[4] & 0xff;
        int b5 = longbuf[5] & 0xff;
        int b6 = longbuf[6] & 0xff;
        int b7 = longbuf[7] & 0xff;
        // The low word is masked to 32 bits so that the int's sign does not carry into the high
        // word.
        return (((long) ((b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0))) << 32)
                + ((((b4 << 24) + (b5 << 16) + (b6 << 8) + (b7 << 0)) & 0xffffffffL));
    }

    /**
     * Writes <code>long</code> to the current file position of
     * <code>file</code>.
     * 
     * @param l --
     * @see java.io.DataOutputStream#writeLong(long)
     */
    private final void writeLong(long l) throws IOException {
        longbuf[0] = (byte) (l >>> 56);
        longbuf[1] = (byte) (l >>> 48);
        longbuf[2] = (byte) (l >>> 40);
        longbuf[3] = (byte) (l >>> 32);
        longbuf[4] = (byte) (l >>> 24);
        longbuf[5] = (byte) (l >>> 16);
        longbuf[6] = (byte) (l >>> 8);
        longbuf[7] = (byte) (l >>> 0);
        lookupFile.write(longbuf);
    }
}
