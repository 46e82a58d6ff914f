package ti.chimera.esf;

/**
 * Reads and writes values most significant byte first, applying the padding rule before and after
 * each value.
 */
public class BigEndianPrimitiveStream extends PrimitiveStream {
    /**
     * byte array is empty
     **/
    public BigEndianPrimitiveStream(PaddingRule rule) {
	super(rule);
    }


    /**
     * byte array is filled with given byte[]
     **/ 
    public BigEndianPrimitiveStream(PaddingRule rule, byte bytes[]) {
	super(rule, bytes);
    }


    public Object clone() {
	return new BigEndianPrimitiveStream(this.rule, this.data);
    }

    // range <0..4294967295>
    public long getU4() {
	bptr += rule.prePadding(bptr, BASIC_TYPE_4);
	int byte0 = get(bptr++);
	int byte1 = get(bptr++);
	int byte2 = get(bptr++);
	int byte3 = get(bptr++);

	// The first byte read is the highest, so bytes 12 34 56 78 give 0x12345678.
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
	checkDataSize(4);
	put(bptr++, (byte)(val >> 24));
	put(bptr++, (byte)(val >> 16));
	put(bptr++, (byte)(val >> 8));
	put(bptr++, (byte)val);
	bptr += rule.postPadding(bptr, BASIC_TYPE_4);
    }

    public int getU2() {
	bptr += rule.prePadding(bptr, BASIC_TYPE_2);
	int byte0 = get(bptr++);
	int byte1 = get(bptr++);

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
	put(bptr++, (byte)(val >> 8));
	put(bptr++, (byte)(val));
	bptr += rule.postPadding(bptr, BASIC_TYPE_2);
    }

    public int getS2() {
	int retVal = getU2();
	// Sign-extends to int: bytes FF FE read as 0xFFFE and become -2.
	if ((retVal & 0X8000) != 0) {
	    retVal = retVal | 0Xffff0000;
	}
	return retVal;
    }


    public void putS2(int val) {
	bptr += rule.prePadding(bptr, BASIC_TYPE_2);

	checkDataSize(2);
	put(bptr++, (byte)(val >> 8 | ((val >> 24) & 0x80)));
	put(bptr++, (byte)(val));

	bptr += rule.postPadding(bptr, BASIC_TYPE_2);
    }

    public long getS4() {
	long retVal = getU4();
	// Sign-extends to long, so results range over -2147483648..2147483647.
	if ((retVal & 0X80000000L) != 0) {
	    retVal = retVal | 0Xffffffff00000000L;
	}
	return retVal;
    }
    
    public void putS4(long val) {
	bptr += rule.prePadding(bptr, BASIC_TYPE_4);
	checkDataSize(4);
	put(bptr++, (byte)(val >> 24 | ((val >> 56 & 0x80))));// carry the sign bit of the long into the top byte
	put(bptr++, (byte)(val >> 16));
	put(bptr++, (byte)(val >> 8));
	put(bptr++, (byte)val);
	bptr += rule.postPadding(bptr, BASIC_TYPE_4);
    }
}
