/*
 * Wraps a logged primitive as a byte array and splits it into fixed slices: 5 time-stamp bytes, 3
 * sequence-number bytes and the rest. Each getter copies its slice into a new array, so callers
 * can change the result freely. A body shorter than 8 bytes makes the slice copies throw a runtime
 * exception.
 */
package ti.th.prim;

import ti.chimera.esf.PrimitiveSupport;
import ti.th.prim.puf.PrimHdr;

/**
 *  Carries a primitive logged on the target: body bytes 0-4 are its time stamp, 5-7 its sequence
 *  number (both most significant byte first), and the rest the flat primitive itself.
 */

public final class LOG_MESSAGE_IND extends ByteArrayPrimitive implements Primitive {

    private static final int IF_NUM = 16;
    private static final int DIR = 1;
    private static final int PRIM_NUM = 2;

    public static final long PRIM_ID = 0xa0000000L | (IF_NUM << 9) | (DIR << 8) | PRIM_NUM;


    public LOG_MESSAGE_IND(PrimitiveSupport.PrimitiveStream stream) { super(stream); }


    public LOG_MESSAGE_IND(int ehNum, int[] data) {
        super(new PrimHdr(IF_NUM, DIR, PRIM_NUM, 0, ehNum), data);
    }


    public LOG_MESSAGE_IND(LOG_MESSAGE_IND obj) { super(obj); }


    public LOG_MESSAGE_IND() {}


    public int[] getTimeStampData() { return part(0, 5); }


    public int[] getSequenceNumberData() { return part(5, 8); }


    public int[] getLoggedPrimData() { return part(8, getData().length); }


    /**
     * from is inclusive and to exclusive, so part(5, 8) copies bytes 5, 6 and 7.
     */
    private int[] part(int from, int to) {
        int[] data = getData();
        int[] tmp = new int[to - from];
        System.arraycopy(data, from, tmp, 0, tmp.length);
        return tmp;
    }


    public String toString() { return "LOG_MESSAGE_IND[" + getPrimId() + "]"; }


    public ti.chimera.esf.event.Primitive copy() { return new LOG_MESSAGE_IND(this); }


    public String getSignature() { return getPrimId() + super.getSignature(); }
}
