/*
 * Decodes, encodes and copies an indication that carries a count of valid AGE entries and a run of
 * one-byte entry units. The stream constructor reads the header through the superclass, then the
 * count, then takes every remaining body byte as an entry unit, and serialize writes the same
 * layout back. writeExternal and readExternal use a different layout, with an explicit array
 * length and a full int per unit, so the two forms must not be mixed. The entry units are copied
 * in the constructors and by the getter, so callers do not share the internal array.
 */
package ti.th.prim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ti.chimera.esf.PrimitiveSupport;
import ti.th.prim.puf.PrimHdr;

/**
 *  Carries a run of AGE entries. The body is a 32-bit count of valid entries followed by the entry
 *  units, one byte each, up to the end of the body.
 */

public final class Age_AgeEh_AggregateEntryInd extends PrimHdr implements Primitive {

    private static final int IF_NUM = 32;
    private static final int DIR = 1;
    private static final int PRIM_NUM = 1;

    /**
     * PRIM_ID packs the fixed top bits, the interface number from bit 9, the direction at bit 8
     * and the primitive number in the low bits: with IF_NUM 32, DIR 1 and PRIM_NUM 1 it is
     * 0xa0000000 | 0x4000 | 0x100 | 1 = 0xa0004101.
     */
    public static final long PRIM_ID = 0xa0000000L | (IF_NUM << 9) | (DIR << 8) | PRIM_NUM;


    public Age_AgeEh_AggregateEntryInd(PrimitiveSupport.PrimitiveStream stream) {
        super(stream);
        // A body shorter than the 4-byte count cannot hold it, and without this check the array
        // size below would go negative.
        if (getLength() < 4) {
            throw new PrimitiveSupport.PrimitiveDecodeException("body of " + getLength() + " bytes has no entry count");
        }
        numValidEntries = (int) stream.getU4();
        // Every byte after the count is a unit, so a 10-byte body gives 6 entry units.
        entryUnits = new int[getLength() - 4];
        for (int i = 0; i < entryUnits.length; i++) {
            entryUnits[i] = stream.getU1();
        }
    }


    /**
     * @param ehNum the event handler the indication goes to
     */
    public Age_AgeEh_AggregateEntryInd(int ehNum, int numValidEntries, int[] entryUnits) {
        // The body length given to the header is the 4-byte count plus one byte per unit.
        super(IF_NUM, DIR, PRIM_NUM, 4 + entryUnits.length, ehNum);
        this.numValidEntries = numValidEntries;
        this.entryUnits = (int[]) entryUnits.clone();
    }


    public Age_AgeEh_AggregateEntryInd(Age_AgeEh_AggregateEntryInd obj) {
        super(obj);
        numValidEntries = obj.numValidEntries;
        // getEntryUnits returns a clone, so the copy does not share its array with obj.
        entryUnits = obj.getEntryUnits();
    }


    public Age_AgeEh_AggregateEntryInd() {}


    public int getNumValidEntries() { return numValidEntries; }


    /**
     * Returns a copy of the entry units, each 0 to 255.
     */
    public int[] getEntryUnits() { return (int[]) entryUnits.clone(); }


    public PrimitiveSupport.PrimitiveStream serialize(PrimitiveSupport.PrimitiveStream stream) {
        super.serialize(stream);
        stream.putU4(numValidEntries);
        // Each unit takes one byte here, matching the one byte per unit that the stream
        // constructor reads and the body length set by the building constructor.
        for (int i = 0; i < entryUnits.length; i++) stream.putU1(entryUnits[i]);
        return stream;
    }


    public void writeExternal(DataOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(numValidEntries);
        // The external form stores the unit count explicitly and each unit as a full int;
        // readExternal must read the fields in exactly this order.
        out.writeInt(entryUnits.length);
        for (int i = 0; i < entryUnits.length; i++) {
            out.writeInt(entryUnits[i]);
        }
    }


    public void readExternal(DataInput in) throws IOException {
        super.readExternal(in);
        numValidEntries = in.readInt();
        entryUnits = new int[in.readInt()];
        for (int i = 0; i < entryUnits.length; i++) {
            entryUnits[i] = in.readInt();
        }
    }


    public String toString() { return "Age_AgeEh_AggregateEntryInd[" + getPrimId() + "]"; }


    public ti.chimera.esf.event.Primitive copy() { return new Age_AgeEh_AggregateEntryInd(this); }


    public String getSignature() {
        // The signature lists the id, the header's signature, the count field and then the array
        // length with its field, so instances with different unit counts give different
        // signatures.
        return getPrimId() + super.getSignature() + "I(numValidEntries);[" + entryUnits.length + "I(entryUnits);";
    }


    public String stringify() { return "{\n" + _stringifyRec(1) + "};\n"; }


    /**
     * ind is the nesting depth; each level adds two spaces, and the units are printed one level
     * deeper than the fields.
     */
    public String _stringifyRec(int ind) {
        String indent = "";
        for (int i = 0; i < ind; i++) indent += "  ";
        String result = super._stringifyRec(ind);
        result += indent + "numValidEntries = " + numValidEntries + ";\n";
        result += indent + "entryUnits = [\n";
        for (int i = 0; i < entryUnits.length; i++) {
            result += indent + "  " + entryUnits[i] + "\n";
        }
        return result + indent + "];\n";
    }


    private int numValidEntries;
    private int[] entryUnits;
}
