/*
 * Primitive whose payload is a list of byte values stored as ints, following a PrimHdr header. The
 * header length field is kept equal to the array size whenever the data is replaced through
 * putData. Data can be written three ways: to a primitive stream as one unsigned byte per element,
 * through DataOutput as a count followed by 4-byte ints, and as an indented text dump. getData and
 * putData copy the array so callers never share it.
 */
package ti.th.prim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ti.chimera.esf.PrimitiveSupport;
import ti.th.prim.puf.PrimHdr;

/**
 *  Primitive whose payload is an array of byte values.
 */

public class ByteArrayPrimitive extends PrimHdr implements Cloneable {


	/**
	 *  populate with primitive stream
	 */
	public ByteArrayPrimitive( PrimitiveSupport.PrimitiveStream stream) {
		// The header is read first because getLength() gives the number of unsigned bytes that
		// follow.
		super(stream);
		int n = getLength();
		int[] data = new int[n];
		for (int i = 0; i < n; i++) {
			data[i] = stream.getU1();
		}
		putData(data);
	}



	public ByteArrayPrimitive(PrimHdr primHdr, int[] data) {
		super(primHdr);
		putData(data);
	}



	public ByteArrayPrimitive( ByteArrayPrimitive obj) {
		super(obj);
		// Copies the data through putData, so the new object does not share the other's array.
		putData(obj.data);
	}



	/**
	 * The data array stays null until putData or readExternal fills it.
	 */
	public ByteArrayPrimitive() {}


	public void writeExternal(DataOutput out) throws IOException {
		super.writeExternal(out);
		// readExternal must read in the same order: header, element count, then each value as an
		// int.
		out.writeInt(data.length);
		for (int i = 0; i < data.length; i++) {
			out.writeInt(data[i]);
		}
	}


	public void readExternal(DataInput in) throws IOException {
		super.readExternal(in);
		// The header length comes from super.readExternal and is not changed from the array size
		// read here.
		data = new int[in.readInt()];
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readInt();
		}
	}


	public int[] getData() {
		int[] tmp = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			tmp[i] = data[i];
		}
		return tmp;
	}


	public void putData(int[] data) {
		this.data = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			this.data[i] = data[i];
		}
		// Keeps the header length equal to the new array size, which the stream constructor and
		// getSignature depend on.
		putLength(data.length);
	}



	// implementation and driver methods

	
	/**
	 *  Serialize this primitive into a primitive stream
	 */
	public PrimitiveSupport.PrimitiveStream serialize( PrimitiveSupport.PrimitiveStream stream) {
		super.serialize(stream);
        // Writes each element with putU1 after the header, mirroring the stream constructor's
        // getU1 reads.
        for (int i = 0; i < data.length; i++) stream.putU1(data[i]);
		return stream;
	}


    public Object clone() { return super.clone(); }


	public String getSignature() {
        // The signature includes the current element count, so it changes whenever putData changes
        // the length.
        return(	"PP[4I(header);" +
                "(primHdr)[" +
                getLength() + "I(data);");
    }


	// stringify interface methods
	
	
	/**
	 *  Return a string representing this instance in dump format.
	 */
	public String stringify() {
        return "{\n" +_stringifyRec(1) + "};\n";
    };


    /**
     * Each indent level is two spaces; data elements are printed one per line, one level deeper
     * than the data label.
     */
    public String _stringifyRec(int ind) {
	    String indent = "";
	    for(int i = 0 ; i < ind; i++) {
	 	    indent += "  ";
	    }
	    
	    String result = "";
	    result += super._stringifyRec(ind);
	    result += indent + "data = [\n";
	    for (int i = 0; i < data.length; i++) {
			result += indent + "  " + data[i] + "\n";
        }
	    result += indent + "]" + ";\n";
	    
	    return result;
    }

    //
    // Implementation data
    //
    private int[] data;

}
