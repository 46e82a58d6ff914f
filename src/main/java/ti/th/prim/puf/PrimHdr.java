package ti.th.prim.puf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import ti.chimera.esf.PrimitiveSupport;

/**
 * Holds the 8-byte primitive header plus node ids, time stamp, sequence number and handled flag.
 * The metadata travels only through the Externalizable form, never through serialize().
 */
public class PrimHdr implements Cloneable, Externalizable {
    /**
     * Shared support object used to resolve node ids to names.
     */
    public static PrimitiveSupport primitiveSupport;

    /**
     * Replaces the instance used by every PrimHdr; _stringifyRec dereferences it, so it must be
     * set before any stringify() call.
     */
    public static void setPrimitiveSupport(PrimitiveSupport ps)
    {
	primitiveSupport = ps;
    }    	
    
    /**
     * Constructs a PrimitiveHeader object from a PrimitiveStream.
     * @param stream Stream to (un)marshall.
     */
    public PrimHdr(PrimitiveSupport.PrimitiveStream stream)
    {
	this(stream, true);
    }

    /**
     * Constructs a PrimitiveHeader object from a PrimitiveStream.
     * @param stream Stream to (un)marshall.
     */
    public PrimHdr(PrimitiveSupport.PrimitiveStream stream, boolean valid)
    {
	// All 8 unsigned bytes are consumed before the marker check, so a bad header still advances
	// the stream by 8.
	for (int i = 0; i < HEADER_SIZE0; i++)
	{
	    header[i] = stream.getU1();
	}
	if (header[0] != 0xa0) 
	{
	    throw new RuntimeException("bad header, first byte should be " +
				       "0xa0, was 0x" + Integer.toHexString
				       (header[0]));
	}
    }

    /**
     * PrimHdr constructor. 
     *
     * The header is an array of 8 bytes with the following layout:
     * <ul>
     * <li> header[0]: always 0xa0
     * <li> header[1]: send queue (bits 7-6), receive queue (bits 5-4),
     *      upper bits of if_num (bits 2-0)
     * <li> header[2]: lower bits of if_num (bits 7-1), dir (bit 0)
     * <li> header[3]: prim_num
     * <li> header[4]: lower bits of length
     * <li> header[5]: upper bits of eh_num (bits 7-6), upper bits of
     *      length (bits 5-0)
     * <li> header[6]: lower bits of eh_num
     * </ul>
     *
     * @param header The header bytes.
     */
    public PrimHdr(int[] header)
    {	
	// Copies the first 8 entries with no 0xa0 check and no masking to byte range; a shorter array
	// throws ArrayIndexOutOfBoundsException.
	putHeader(header);
    }

    /**
     * Constructs a PrimHdr from another PrimHdr, copying the header
     * bytes and the destination and source node ids.
     * @param obj The PrimHdr to copy.
     */
    public PrimHdr(PrimHdr obj)
    {
	// Time stamp, sequence number and handled flag are not copied; they keep their defaults (-1,
	// -1, false).
	putHeader(obj.header);
	destination = obj.destination;
	source = obj.source;
    }

    /**
     * Constructor from fields rather than from bytes.
     */
    public PrimHdr(int ifId, int dir, int primNum, int len,	int ehNum)
    {
	this(ifId,dir,(primNum & 0xff),len,ehNum,0,0);
    }

    public PrimHdr(int ifId, int dir, int primNum, int len, int ehNum, 
		   int sendQID, int recvQID)
    {
	// Each put masks to keep the other fields sharing its byte (header[1]: queues and if_num,
	// header[2]: if_num and dir, header[5]: length and eh_num), so their order is free. header[7]
	// stays 0.
	header[0] = 0xa0;
	putIfNum(ifId);
	putDirection(dir);
	putPrimNum(primNum);
	putLength(len);
	putEhNum(ehNum);
	putSendQID(sendQID);
	putRecvQID(recvQID);
    }

    /**
     * Just alloc the header.  Not very useful for initializing.
     */
    public PrimHdr() {}

    /**
     * Set the destination node id field.
     */
    public final void putDestinationNodeId(int destination)
    {
	this.destination = destination;
    }

    /**
     * Returns the destination node id.
     * @return The destination node id.
     */
    public final int getDestinationNodeId()
    {
	return destination;
    }

    /**
     * Set the source node id field.
     */
    public final void putSourceNodeId(int source)
    {
	this.source = source;
    }

    /**
     * Returns the source node id.
     * @return The source node id.
     */
    public final int getSourceNodeId()
    {
	return source;
    }

    /**
     * Set the time stamp of the packet (ms since epoch).
     * @param timeStamp The timestamp.
     */
    public final void putTimeStamp(long timeStamp)
    {
	this.timeStamp = timeStamp;
    }

    /**
     * Get the time stamp of the packet (ms since epoch).
     */
    public final long getTimeStamp()
    {
	return timeStamp;
    }

    /**
     * Set the sequence number of the packet, -1 for not valid.
     * @param seqNum The sequence number.
     */
    public final void putSequenceNumber(int seqNum)
    {
	this.seqNum = seqNum;
    }

    /**
     * Get the sequence number of the packet or -1 if not valid.
     */
    public final int getSequenceNumber()
    {
	return seqNum;
    }

    /**
     * Sets the primitive handled indicator.
     */
    public final void putPrimitiveHandled(boolean handled)
    {
	this.handled = handled;
    }

    /**
     * Gets the primitive handled indicator.
     */
    public final boolean getPrimitiveHandled()
    {
	return handled;
    }

    /**
     * Custom object serialization.
     * @param out The output data stream.
     * @throws IOException If writing to the stream fails.
     */
    public void writeExternal(DataOutput out) throws IOException
    {
	// Wire order is 8 header bytes each as a 4-byte int, then destination, source, time stamp (8
	// bytes), sequence number and handled byte: 53 bytes. readExternal must read in exactly this
	// order.
	for (int i = 0; i < HEADER_SIZE0; i++)
	{
	    out.writeInt(header[i]);
	}
	out.writeInt(destination);
	out.writeInt(source);
	out.writeLong(timeStamp);
	out.writeInt(seqNum);
	out.writeByte(handled ? 1 : 0);
    }

    /**
     * Custom object serialization.
     * @param out The output data stream.
     * @throws IOException If writing to the stream fails.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
	// ObjectOutput extends DataOutput, so the cast selects the DataOutput overload instead of
	// calling this method again.
	writeExternal((DataOutput) out);
    }

    /**
     * Custom object deserialization.
     * @param in The input data stream.
     * @throws IOException If reading from the stream fails.
     */
    public void readExternal(DataInput in) throws IOException
    {
	for (int i = 0; i < HEADER_SIZE0; i++)
	{
	    header[i] = in.readInt();
	}
	destination = in.readInt();
	source = in.readInt();
	timeStamp = in.readLong();
	seqNum = in.readInt();
	// Only a byte of exactly 1 reads back as true.
	handled = (in.readByte() == 1) ? true : false;
    }

    /**
     * Custom object deserialization.
     * @param in The input data stream.
     * @throws IOException If reading from the stream fails.
     */
    public void readExternal(ObjectInput in) throws IOException
    {
	readExternal((DataInput) in);
    }

    /* ************************************************************
     * End of custom serialization implementation.
     **************************************************************/

    /** 
     * Fill in the string values if this class is an EnumerationValue
     */
    public void decode()
    {
    }
	
    /**
     * Builds the primitive identifier from the 0xa0 marker, the upper
     * if_num bits and the direction/if_num and prim_num bytes.
     * 
     * @return The primitive identifier as an unsigned 32 bit value.
     */
    public final long getPrimId()
    {
	// 0xa0000000 is a negative int, so the OR is done in int and sign-extended when widened; the
	// mask below drops the extended bits. Example: header[1]=0x05, header[2]=0x34, header[3]=0x12
	// gives 0xa0053412.
	long tmp = 0xa0000000 |
	    ((header[1] & 0x07) << 16) | ((header[2] & 0xff) << 8) |
	    (header[3] & 0xff);
	return (tmp & 0xffffffffL);
    }

    /**
     * Sets the direction bit.
     */
    private final void putDirection(int direction)
    {
	// Keeps bits 7-1 of header[2], the low if_num bits; only bit 0 of direction is used.
	header[2] = (header[2] & 0xfe) | (direction & 0x1);
    }

    /**
     * Gets the direction bit.
     */
    public final int getDirection()
    {
	return header[2] & 0x1;
    }

    /**
     * Primitive number put function (8-bit)
     */
    private final void putPrimNum(int primNum)
    {
	header[3] = (primNum & 0xff);
    }

    /**
     * Primitive number get function (8-bit)
     */
    private final int getPrimNum() 
    {
	return header[3] & 0xff;
    }
	
    /**
     * Gets the length of the data portion.
     */
    public final int getLength()
    {
	// 14-bit value, 0..16383. Example: header[4]=0x34, header[5]=0x12 gives 0x1234 = 4660.
	return (header[4] & 0xff) | ((header[5] & 0x3f) << 8);
    }

    /**
     * Sets the length of the data portion.
     */
    protected final void putLength(int length)
    {
	header[4] = length & 0xff;
	// Lengths above 0x3fff lose their upper bits; the eh_num bits 7-6 of header[5] are kept.
	header[5] = (header[5] & 0xc0) | ((length >> 8) & 0x3f); 
    }

    /**
     * Gets the external interface #.
     */
    public final int getEhNum()
    {
	// Bits 7-6 of header[5] become bits 9-8, giving 0..1023. Example: header[5]=0x80,
	// header[6]=0x05 gives 0x205 = 517.
	return (header[6] & 0xff) | ((header[5] & 0xc0) << 2);
    }

    /**
     * Sets the external interface #.
     */
    public final void putEhNum(int ehNum)
    {
	header[6] = ehNum & 0xff;
	// ehNum >> 2 moves bits 9-8 to 7-6; higher bits are dropped and the length bits are kept.
	header[5] = (header[5] & 0x3f) | ((ehNum >> 2) & 0xc0);
    }

    /**
     * Gets the interface number.
     */
    public final int getIfNum()
    {
	// 10-bit value: bits 9-7 from header[1] bits 2-0, bits 6-0 from header[2] bits 7-1. Example:
	// 300 (0x12c) is stored as 2 in header[1] and 0x58 in header[2].
	return ((header[2] & 0xfe) >> 1) | ((header[1] & 0x07) << 7);
    }

    /**
     * Sets the interface number.
     */
    public final void putIfNum(int ifNum)
    {
	// Keeps the direction bit and both queue ids; values above 1023 are truncated.
	header[2] = ((header[2] & 0x01) | ((ifNum << 1) & 0xfe));
	header[1] = ((header[1] & 0xf8) | ((ifNum >> 7) & 0x07));
    }

    /** 
     * Depending on the direction field the destination id
     * maps to the if_num or eh_num field of the primitive header.
     * @return The destination id.
     */ 
    public final int getDestinationEhId()
    {
	// Direction 0 maps the destination to if_num; getSourceEhId uses the opposite mapping, so one
	// id is always if_num and the other eh_num.
	if (getDirection() == 0)
	{
	    // if it is a request primitive then
	    // return the if_num 
	    return getIfNum();
	}
	// else
	return getEhNum();
    }

    /**
     * Depending on the direction field the source id
     * maps to the if_num or eh_num field of the primitive header.
     * 
     * @return The source id.
     */
    public final int getSourceEhId() 
    {
	if (getDirection() == 1)
	{
	    // if it is a response primitive then
	    // return the if_num
	    return getIfNum();
	}
	// else 
	return getEhNum();
    }

    public final int getSendQID()
    {
	return ((header[1] & 0xc0) >> 6);
    }

    public final void putSendQID(int sendQID)
    {
	// Only the low two bits are stored, giving 0..3; the receive queue and if_num bits are kept.
	header[1] = ((header[1] & 0x3f) | 
		     ((sendQID << 6) & 0xc0));
    }

    public final int getRecvQID()
    {
	return ((header[1] & 0x30) >> 4);
    }

    public final void putRecvQID(int recvQID)
    {
	// Only the low two bits are stored; 0xcf keeps the send queue and if_num bits.
	header[1] = ((header[1] & 0xcf) | 
		     ((recvQID << 4) & 0x30));
    }

    public String getName()
    {
    	// the name is the part of toString() before the first '['
    	String first = toString();
    	
    	// toString() must contain '['; otherwise idx is -1 and substring throws
    	// StringIndexOutOfBoundsException.
    	int idx = first.indexOf('[');
    	
    	return first.substring(0, idx);
    } 
    
    /**
     * Get primitive header as array of bytes.
     */
    public int[] getHeader()
    {
	// A copy, so callers cannot alter this header through the result.
	int[] tmp = new int[header.length];
	for (int i = 0; i < header.length; i++)
	{
	    tmp[i] = header[i];
	}
	return tmp;
    }

    /**
     * Set primitive header as a packet of bytes in network order.
     * @param header The header as an array of bytes.
     */
    public void putHeader(int[] header)
    {
	for (int i = 0; i < HEADER_SIZE0; i++)
	{
	    this.header[i] = header[i];
	}
    }

    /**
     * Get the primitive id from a raw header.
     * @param flat Flattened representation of primitive.
     * @return The primitive id. 
     */
    public static final long getPrimIdFromFlat(byte[] flat) 
    {
	// Bytes are signed, so flat[2] and flat[3] need & 0xff; flat[1] only contributes its low three
	// bits.
	long tmp = 0xa0000000L |
	    ((flat[1] & 0x07) << 16) | ((flat[2] & 0xff) << 8) | 
	    (flat[3] & 0xff);
 	return (tmp & 0xffffffffL);
    }

    /**
     * Get the interface number from a raw header.
     * @param flat Flattened representation of primitive.
     * @return The interface number.
     */
    public static final int getIfNumFromFlat(byte[] flat) 
    {
	return ((flat[2] & 0xfe) >> 1) | ((flat[1] & 0x07) << 7);
    }

    /**
     * Get the length from a raw header.
     * @param flat Flattened representation of primitive.
     * @param offset Starting offset.
     * @return The length.
     */
    public static final int getLengthFromFlat(byte[] flat, int offset) 
    {
	// offset is where the header starts in flat; & 0xff undoes sign extension of byte 4.
	return (flat[4+offset] & 0xff) | ((flat[5+offset] & 0x3f) << 8);
    }

    /**
     * Put the length back to buffer.
     * @param flat Flattened representation of primitive.
     * @param offset Starting offset.
     * @param length Length to be put in the buffer.
     */
    public static final void putLengthToFlat(byte[] flat, int offset, int length)
    {
	flat[4+offset] = (byte) (length & 0xff);
	flat[5+offset] = (byte) ((flat[5+offset] & 0xc0) | 
				 ((length >> 8) & 0x3f));
    }
	
    private int[] header = new int[HEADER_SIZE0];

    // Constants for custom communications serialization.
    public static final int HEADER_SIZE0 = 8;

    /**
     * TYPE DESCRIPTOR OF THIS CLASS FOLLOWS.
     */
    public static final PrimitiveSupport.TypeDescriptor STRUCTURE = 
	new PrimitiveSupport.ArrayTypeDescriptor
	(PrimitiveSupport.BASIC_TYPE_1, HEADER_SIZE0);

    /**
     * DATA MEMBERS OF THIS CLASS FOLLOW.
     */
    private int destination = -2;
    private int source = -1;
    private long timeStamp = -1;
    private int seqNum = -1;
    private boolean handled = false;
	
    /** 
     * Clones this object.
     *
     * @return The clone of this object.
     */
    public Object clone()
    {
	try
	{
	    // The clone gets its own header array, so put calls on one object leave the other alone.
	    PrimHdr clone = (PrimHdr) super.clone();
	    clone.header = (int[]) header.clone();
	    return clone;
	}
	catch (CloneNotSupportedException e)
	{
	    // Not reached, since this class implements Cloneable.
	    return null;
	}
    }

    public String getSignature()
    {
	return "P[" + HEADER_SIZE0 + "I(header);";
    }

    /**
     * Get the primitive header as a field of field strings.
     * @see #_stringifyRec(int)
     */
    public String stringify()
    {
	return("{\n" + _stringifyRec(1) + "};\n");
    }

    /**
     * Internal component of the recursive stringify function.
     * @param ind Current recursion depth for indentation.
     * @return A string representation of the object.
     */
    public String _stringifyRec(int ind)
    {
	String indent = "";
	for(int i=0;i<ind;i++)  
	    {
		indent += "  ";
	    }
	String str = "";
	str += indent + "header = {\n";
	str += indent + "  ifId = "+getIfNum()+";\n";
	str += indent + "  dir = "+getDirection()+";\n";
	str += indent + "  primNum = "+getPrimNum()+";\n";
	str += indent + "  length = "+getLength()+";\n";
	str += indent + "  ehNum = "+getEhNum()+";\n";
	str += indent + "  sendQID = "+getSendQID()+";\n";
	str += indent + "  recvQID = "+getRecvQID()+";\n";
	str += indent + "  metaData = {\n";
	// Throws NullPointerException unless setPrimitiveSupport was called first.
	str += indent + "    destination = "+primitiveSupport.nodeIdToName
	    (getDestinationNodeId()) + "\n";
	str += indent + "    source = "+primitiveSupport.nodeIdToName
	    (getSourceNodeId()) + "\n";
	str += indent + "    timeStamp = "+getTimeStamp()+"\n";
	str += indent + "    seqNum = "+getSequenceNumber()+"\n";
	str += indent + "    handled = "+getPrimitiveHandled()+"\n";
	str += indent + "  };\n";
	str += indent + "};\n";
	return str;
    }

    public PrimitiveSupport.PrimitiveStream serialize
	(PrimitiveSupport.PrimitiveStream stream)
    {
	// Writes only the 8 header bytes, matching the stream constructor.
	for (int i = 0; i < HEADER_SIZE0; i++)
	{
	    stream.putU1(header[i]);
	}
	return(stream);
    }
}
