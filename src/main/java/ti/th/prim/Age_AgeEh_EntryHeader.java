package ti.th.prim;

import ti.chimera.esf.PrimitiveSupport;

/**
 *  The header of one entry of an Age_AgeEh_AggregateEntryInd: its tag and the length of its body.
 *  The caller inserts the padding of STRUCTURE around it.
 */
public class Age_AgeEh_EntryHeader {

    public static final PrimitiveSupport.TypeDescriptor STRUCTURE =
        new PrimitiveSupport.StructTypeDescriptor(new PrimitiveSupport.TypeDescriptor[] {
            PrimitiveSupport.BASIC_TYPE_2, PrimitiveSupport.BASIC_TYPE_2 });


    public Age_AgeEh_EntryHeader(PrimitiveSupport.PrimitiveStream stream) {
        tag = stream.getU2();
        length = stream.getU2();
    }


    public int getTag() { return tag; }


    public int getLength() { return length; }


    private final int tag;
    private final int length;
}
