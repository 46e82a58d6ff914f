/*
 * Stores a growable bit string, writing the most significant bit of each byte first, with one
 * cursor shared by reads and writes. The insert methods write at the cursor and advance it,
 * growing the byte buffer and raising the length as needed. The get methods read at the cursor and
 * advance it, but never change the length. A caller must use seekTo before reading back bits it
 * has just written.
 */
package ti.bitfield;

public class BitField {
    public BitField() {
        this(new byte[0]);
    }

    public BitField(byte[] raw) {
        this.raw = raw;
        this.length = raw.length * 8;
        cursor = 0;
    }

    /**
     * Each int keeps only its low eight bits, so 0x1FF becomes the byte 0xFF.
     */
    public BitField(int[] raw) {
        this(_toByteArray(raw));
    }

    private static byte[] _toByteArray(int[] arr) {
        byte[] barr = new byte[arr.length];

        for(int i = 0; i < barr.length; i++) {
            barr[i] = (byte)arr[i];
        }

        return barr;
    }

    public void insert(int bit) {
        this.insert((byte)1,bit);
    }

    /**
     * The low len bits of data are written with the highest of them first, so insert(3, 5) at
     * cursor 0 writes the bits 1, 0, 1.
     */
    public void insert(byte len, long data) {
        growToFit(cursor + len);
        long mask = 1;

        for(int i = 0; i < len; i++) {
            int idx = (cursor + len - i - 1) / 8;
            int bib = (cursor + len - i - 1) % 8;

            // The target bit is cleared with dataMasks and then, if needed, set with bitMasks,
            // leaving the other seven bits of the byte untouched.
            if ((data & mask) == 0) { // they wanna set bit to 0
                raw[idx] = (byte) (raw[idx] & (dataMasks[bib]));
            } else {
                raw[idx] = (byte)((raw[idx] & (dataMasks[bib])) | (0xff & (bitMasks [bib])));
            }

            mask <<= 1;
        }

        cursor += len;
        length = cursor > length ? cursor : length;
    }

    public void insert(BitField bitfield) {
        this.insert(bitfield,0, bitfield.length);
    }

    /**
     * Bits past the source's length become zero padding. For example, off 3 and len 20 from a
     * 16-bit source copies 5 single bits and then one whole byte, and adds 7 zero bits.
     */
    public void insert(BitField bitfield, int off, int len) {
        int postPadding = Math.max(0,(len + off) - bitfield.length);
        len -= postPadding;

        int i = off;

        for(; (i < (len + off)) && (i % 8) != 0; i++) {
            if((bitfield.raw[i/8] & bitMasks[i%8]) == 0) {
                insert(0);
            } else {
                insert(1);
            }
        }

        // Once i sits on a byte boundary, whole source bytes are copied eight bits at a time.
        while(i < (len + off - 7)) {
            insert((byte)8,bitfield.raw[i/8]);
            i += 8;
        }

        for(; i < (len + off); i++) {
            if((bitfield.raw[i/8] & bitMasks[i%8]) == 0) {
                insert(0);
            } else {
                insert(1);
            }
        }

        insert((byte)postPadding,0);
    }

    public int get() {
        return (int)get((byte)1);
    }

    public long get(int len) {
        return get((byte)len);
    }

    /**
     * Reading past the buffer grows it, so those bits read as zero, and the length is not raised.
     */
    public long get(byte len) {
        growToFit(cursor + len);

        long retVal = 0;

        for(int i = 0; i < len ; i++) {
            int idx = (cursor + i) / 8;
            int bib = (cursor + i) % 8;

            int bit = (raw[idx] & bitMasks[bib]) == 0 ? 0 : 1;

            retVal = (retVal << 1) | bit;
        }

        cursor += len;
        return retVal;
    }

    public void seekTo(int pos) {
        cursor = pos;
    }

    public void seekRelative(int pos) {
        cursor += pos;
    }

    public int getPos() {
        return cursor;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the ceiling of length / 8 bytes, so 10 bits give 2 bytes.
     */
    public byte[] getRaw() {
        byte[] b = new byte[length / 8 + (length % 8 == 0 ? 0 : 1)];

        for(int i = 0; i < b.length ; i++) {
            b[i] = raw[i];
        }

        return b;
    }

    private void growToFit(int bitCnt) {
        int byteCnt = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);

        if(raw.length < byteCnt) {
            // The buffer grows to byteCnt plus one BLOCK_SIZE block of spare room.
            byte[] newRaw = new byte[byteCnt + BLOCK_SIZE];

            for(int i = 0 ; i < raw.length; i++) {
                newRaw[i] = raw[i];
            }

            raw = newRaw;
        }
    }

    public String toString() {
        String bits = "";

        for(int i = 0; i < length; i++) {
            int idx = i / 8;
            int bib = i % 8;

            if((raw[idx] & bitMasks[bib] ) == 0) {
                bits = bits + "0";
            } else {
                bits = bits + "1";
            }
        }

        return "'" + bits + "'";
    }

    private byte[]  raw;

    private int 	cursor;
    private int     length;

    private static final int BLOCK_SIZE = 10;
    private static final int[] dataMasks = {0x7F, 0xBF, 0xDF, 0xEF, 0xF7, 0xFB, 0xFD, 0xFE};
    private static final int[] bitMasks  = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
}
