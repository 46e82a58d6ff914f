package ti.th.prim;

import ti.chimera.esf.PrimitiveSupport;

/**
 *  Represents an ESF Primitive which is either not recognized or is a known
 *  type but not recognized for the context it is used in.
 */

public final class UNKNOWN_PRIMITIVE extends ByteArrayPrimitive implements ti.chimera.esf.event.Primitive {



    public UNKNOWN_PRIMITIVE(PrimitiveSupport.PrimitiveStream stream) { super(stream); }


    public UNKNOWN_PRIMITIVE(UNKNOWN_PRIMITIVE obj) { super(obj); }


    public UNKNOWN_PRIMITIVE() {}


    public String toString() { return "UNKNOWN_PRIMITIVE[" + getPrimId() + "]"; }


    /**
     * Goes through the copy constructor, so the copy has its own data array.
     */
    public ti.chimera.esf.event.Primitive copy() { return new UNKNOWN_PRIMITIVE(this); }


    /**
     * Puts the primitive id in front of the byte-array signature.
     */
    public String getSignature() { return getPrimId() + super.getSignature(); }


}
