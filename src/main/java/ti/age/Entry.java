package ti.age;

import ti.chimera.esf.PrimitiveStream;

/**
 * <B>Entry</B><BR><BR>
 *
 * Represents a received Entry from an <b>Entries</b> transport message.
 * The <b>Entry</b> class allows access to an Entry's decoded <b>Tag</b> value, <b>Length</b> value, 
 * and an unstructured Primitive Stream representing the <b>Body</b> of 
 * the entry.<br>
 *
 * Manually unpacking the components of an entry is necessary to deal with Entry "containers".  These
 * can be nested; they consist of entries within entries.  The programmer decides how to deal with
 * containers.<br>
 */

public class Entry {
    /**
     * Constructor.
     * <b>Entries</b> instances are created by the <b>EntryDecoder</b> instance.
     *
     * @param tag The decoded Tag.
     * @param length The decoded Length.
     * @param stream A PrimitiveStream representing the Body portion of the corresponding Entry.
     */
    public Entry(int tag, int length, PrimitiveStream stream) {
	super();
	_tag = tag;
	_length = length;
	_bodyStream = stream;
    }
    
    
    /**
     * Returns the decoded Tag value of the entry.
     *
     * @return The decoded Tag value.
     */
    public int getTag() {
	return(_tag);
    }


    /**
     * Returns the decoded Length value of the entry.
     *
     * @return The decoded Length value.
     */
    public int getLength() {
	return(_length);
    }


    /**
     * Returns an unstructured <b>PrimitiveStream</b> object representing the body of the entry.
     *
     * @return A PrimitiveStream object representing the body.
     */
    public PrimitiveStream getBody() {
	// Callers always get the stream returned by getStreamForRemaining, never the stored body
	// stream itself.
	return(_bodyStream.getStreamForRemaining());
    }


    /**
     * Tag and length are fixed at construction. When built by EntryDecoder, the length has been
     * checked to lie between 0 and the aggregate's total byte count.
     */
    private final int _tag;
    private final int _length;
    private final PrimitiveStream _bodyStream;
}
