/*
 * Reads and writes unsigned and signed 2- and 4-byte integers at the cursor bptr, least
 * significant byte first. Before and after each value, the padding rule's pre- and post-padding
 * move bptr, so reader and writer must use the same rule and call order for the bytes to line up.
 */
package ti.chimera.esf;

public class LittleEndianPrimitiveStream extends PrimitiveStream {
    /**
     * byte array is empty
     **/
    public LittleEndianPrimitiveStream(PaddingRule rule) {
	super(rule);
    }


    /**
     * byte array is filled with given byte[]
     **/ 
    public LittleEndianPrimitiveStream(PaddingRule rule, byte bytes[]) {
	super(rule, bytes);
    }


    /**
     * The copy is built from the same rule and data field; the cursor bptr is not passed on.
     */
    public Object clone() {
	return new LittleEndianPrimitiveStream(this.rule, this.data);
    }

    // range <0..4294967295>
    public long getU4() {
	bptr += rule.prePadding(bptr, BASIC_TYPE_4);
	// The first byte read is the least significant, so bytes 01 02 03 04 give 0x04030201.
	int byte3 = get(bptr++);
	int byte2 = get(bptr++);
	int byte1 = get(bptr++);
	int byte0 = get(bptr++);

	// The final mask keeps the result in 0..4294967295 when an int with its top bit set is widened
	// to long.
	long retVal = ((long)(
			      (byte3 & 0Xff) |
			      ((byte2 & 0Xff) << 8) |
			      ((byte1 & 0Xff) << 16) |
			      ((byte0 & 0Xff) << 24)
			      ) & 0XffffffffL);

	bptr += rule.postPadding(bptr, BASIC_TYPE_4);
	return retVal;
    }

    public void putU4(long val) {
	bptr += rule.prePadding(bptr, BASIC_TYPE_4);
	// The size check runs after the cursor has moved past the pre-padding.
	checkDataSize(4);
	put(bptr++, (byte)val);
	put(bptr++, (byte)(val >> 8));
	put(bptr++, (byte)(val >> 16));
	put(bptr++, (byte)(val >> 24));
	bptr += rule.postPadding(bptr, BASIC_TYPE_4);
    }

    public int getU2() {
	bptr += rule.prePadding(bptr, BASIC_TYPE_2);
	int byte1 = get(bptr++);
	int byte0 = get(bptr++);

	int retVal = (
			    (byte1 & 0Xff) |
			    ((byte0 & 0Xff) << 8)
			    );
	
	bptr += rule.postPadding(bptr, BASIC_TYPE_2);
	return retVal;
    }


    public void putU2(int val) {
	bptr += rule.prePadding(bptr, BASIC_TYPE_2);

	checkDataSize(2);
	put(bptr++, (byte)(val));
	put(bptr++, (byte)(val >> 8));
	bptr += rule.postPadding(bptr, BASIC_TYPE_2);
    }

    public int getS2() {
	bptr += rule.prePadding(bptr, BASIC_TYPE_2);
	int byte1 = get(bptr++);
	int byte0 = get(bptr++);

	int retVal = (
			    (byte1 & 0Xff) |
			    ((byte0 & 0Xff) << 8)
			    );
	// A set top bit in the second byte sign-extends the value, so bytes FE FF give 0xFFFE |
	// 0xFFFF0000 = -2.
	if (		(byte0 & 0X80) != 0) {
		retVal = retVal | 0Xffff0000;// what about have you out of data to fill up those positions?
	    }

	bptr += rule.postPadding(bptr, BASIC_TYPE_2);
	return retVal;
    }


    public void putS2(int val) {
	bptr += rule.prePadding(bptr, BASIC_TYPE_2);

	checkDataSize(2);
	put(bptr++, (byte)(val));
	// OR-ing in bit 7 of val >> 24 keeps negatives outside the 16-bit range negative. E.g. -65536
	// writes 00 80, which getS2 reads back as -32768.
	put(bptr++, (byte)(val >> 8 | ((val >> 24) & 0x80)));

	bptr += rule.postPadding(bptr, BASIC_TYPE_2);
    }

    public long getS4() {
	bptr += rule.prePadding(bptr, BASIC_TYPE_4);
	int byte3 = get(bptr++);
	int byte2 = get(bptr++);
	int byte1 = get(bptr++);
	int byte0 = get(bptr++);

	long retVal = ((long)(
			      (byte3 & 0Xff) |
			      ((byte2 & 0Xff) << 8) |
			      ((byte1 & 0Xff) << 16) |
			      ((byte0 & 0Xff) << 24)
			      )& 0XffffffffL);
	// Sign extension fills the upper 32 bits, so bytes FE FF FF FF give -2.
	if ((byte0 & 0X80) != 0) {
	    retVal = retVal | 0Xffffffff00000000L;// what about have you out of data to fill up those positions?
	}
	bptr += rule.postPadding(bptr, BASIC_TYPE_4);
	return retVal;
    }
    
    public void putS4(long val) {
	bptr += rule.prePadding(bptr, BASIC_TYPE_4);
	checkDataSize(4);
	put(bptr++, (byte)val);
	put(bptr++, (byte)(val >> 8));
	put(bptr++, (byte)(val >> 16));
	put(bptr++, (byte)(val >> 24 | ((val >> 56 & 0x80))));// carry the sign bit of the long into the top byte
	bptr += rule.postPadding(bptr, BASIC_TYPE_4);
    }
}
