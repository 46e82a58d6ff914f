/*
 * Represents the confirmation of a log control request as an opaque byte array, leaving the body
 * handling to ByteArrayPrimitive. It shares interface 16 and primitive number 1 with the request
 * and differs only in direction 1, so its PRIM_ID is 0x100 above the request's.
 */
package ti.th.prim;

import ti.chimera.esf.PrimitiveSupport;
import ti.th.prim.puf.PrimHdr;

/**
 *  Confirms a LOG_LOG_CONTROL_REQ; its body bytes carry no meaning for the host.
 */

public final class LOG_LOG_CONTROL_CNF extends ByteArrayPrimitive implements Primitive {

    private static final int IF_NUM = 16;
    private static final int DIR = 1;
    private static final int PRIM_NUM = 1;

    public static final long PRIM_ID = 0xa0000000L | (IF_NUM << 9) | (DIR << 8) | PRIM_NUM;


    public LOG_LOG_CONTROL_CNF(PrimitiveSupport.PrimitiveStream stream) { super(stream); }


    public LOG_LOG_CONTROL_CNF(int ehNum, int[] data) {
        // The header is built with a body length of 0 and the data is handed to ByteArrayPrimitive
        // separately.
        super(new PrimHdr(IF_NUM, DIR, PRIM_NUM, 0, ehNum), data);
    }


    public LOG_LOG_CONTROL_CNF(LOG_LOG_CONTROL_CNF obj) { super(obj); }


    public LOG_LOG_CONTROL_CNF() {}


    public String toString() { return "LOG_LOG_CONTROL_CNF[" + getPrimId() + "]"; }


    public ti.chimera.esf.event.Primitive copy() { return new LOG_LOG_CONTROL_CNF(this); }


    public String getSignature() { return getPrimId() + super.getSignature(); }
}
