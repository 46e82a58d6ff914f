/*
 * Byte-array cursor for encoding and decoding primitive fields: each read or write works at bptr
 * and advances it, and the padding rule adds alignment gaps before and after a value. One-byte
 * accessors are implemented here, while two- and four-byte ones are left to subclasses. Writes
 * enlarge the array through checkDataSize before storing, and reads past the end raise a decode
 * exception.
 */
package ti.chimera.esf;

/**
 *  Implements a stream for reading and writing primitive data
 */
public abstract class PrimitiveStream implements PrimitiveSupport.PrimitiveStream, Cloneable
{
	
	/**
	 * Growth step for checkDataSize; it is static and not final, so one value is shared by every
	 * stream.
	 */
	protected static int BUFSIZE = 32;
	
	protected final PaddingRule rule;
	protected int bptr;
	protected byte[] data;

	protected final static PrimitiveSupport.TypeDescriptor BASIC_TYPE_1 =
		new PrimitiveSupport.BasicTypeDescriptor( 1);

	protected final static PrimitiveSupport.TypeDescriptor BASIC_TYPE_2 =
		new PrimitiveSupport.BasicTypeDescriptor( 2);
		
	protected final static PrimitiveSupport.TypeDescriptor BASIC_TYPE_4 =
		new PrimitiveSupport.BasicTypeDescriptor( 4);
	

	/**
	 * Only the upper bound is checked, so reading beyond the data becomes a decode exception
	 * rather than an array index error.
	 */
	protected byte get(int idx) {
		if (idx >= data.length){
			throw new PrimitiveSupport.PrimitiveDecodeException("out of bounds, idx="+idx+", length="+data.length);
		}
		return data[idx];
	}

	/**
	 * No size check here; putU1 and putS1 call checkDataSize before storing.
	 */
	protected void put(int idx, byte val){
		data[idx]=val;
	}

	/**
	 * Constructs a new empty PrimitiveStream using the given
	 * padding rule
	 */
	public PrimitiveStream(PaddingRule rule){
		this(rule,new byte[0]);
	}

	/**
	 * Creates a new PrimitiveStream using the given padding rule
	 * with the given data as input
	 */
	public PrimitiveStream(PaddingRule rule, byte data[]){
		this.rule=rule;
		bptr=0;
		this.data=data;
	}

	public Object clone(){
		return null;
	}

	public PaddingRule getPaddingRule(){
		return rule;
	}

	public int getPos(){
		return bptr;
	}	
	public void setPos(int bptr){
		this.bptr=bptr;
	}

	/**
	 * Copies only the bytes before bptr, so spare capacity added by BUFSIZE growth is left out.
	 */
	public byte[] getData(){
		byte tmp[]=new byte[bptr];
		System.arraycopy(data,0,tmp,0,bptr);

		return tmp;
	}

	/**
	 * Copies from bptr to the end into the stream returned by clone, repositioned at 0; bptr 5
	 * with length 12 gives 7 bytes.
	 */
	public PrimitiveStream getStreamForRemaining(){
		byte tmp[]=new byte[data.length-bptr];
		PrimitiveStream retval=(PrimitiveStream)clone();
		retval.setPos(0);
		System.arraycopy(data,bptr,tmp,0,tmp.length);

		retval.data=tmp;

		return retval;
	}

	public byte getByteDirect(){
		return get(bptr++);
	}

	public void insertPrePadding(PrimitiveSupport.TypeDescriptor td){
		bptr+=rule.prePadding(bptr,td);
	}

	public void insertPostPadding(PrimitiveSupport.TypeDescriptor td){
		bptr+=rule.postPadding(bptr,td);
	}

	public abstract long getU4();

	public abstract void putU4(long val);

	public abstract int getU2();

	public abstract void putU2(int val);

	public int getU1(){
		int retVal;

		bptr+=rule.prePadding(bptr,BASIC_TYPE_1);
		// The mask turns a stored byte of -1 into 255.
		retVal=(get(bptr++))&0xff;
		bptr+=rule.postPadding(bptr,BASIC_TYPE_1);

		return retVal;
	}

	public void putU1(int val){

		checkDataSize(1);
		bptr+=rule.prePadding(bptr,BASIC_TYPE_1);
		put(bptr++,(byte)val);
		bptr+=rule.postPadding(bptr,BASIC_TYPE_1);
	}	

	public byte getS1(){
		byte retVal;

		bptr+=rule.prePadding(bptr,BASIC_TYPE_1);
		retVal=get(bptr++);
		bptr+=rule.postPadding(bptr,BASIC_TYPE_1);

		return retVal;
	}

	public void putS1(byte val){

		checkDataSize(1);
		bptr+=rule.prePadding(bptr,BASIC_TYPE_1);
		put(bptr++,val);
		bptr+=rule.postPadding(bptr,BASIC_TYPE_1);
	}	

	public abstract int getS2();	

	public abstract void putS2(int val);

	public abstract long getS4();

	public abstract void putS4(long val);

	protected void checkDataSize(int num){
		if (bptr+num>data.length){

			// Grows from bptr in BUFSIZE steps until the length reaches bptr + num, also when
			// padding or setPos moved bptr past the end. For example, bptr 30, length 32 and num 4
			// give 62.
			int len=bptr;

			while (len<bptr+num) len+=BUFSIZE;

			byte tmp[]=new byte[len];

			// Bytes between the old length and bptr stay zero in the new array.
			System.arraycopy(data,0,tmp,0,data.length);

			data=tmp;
		}
	}

}
