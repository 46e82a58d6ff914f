package ti.age;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ti.chimera.Main;
import ti.chimera.esf.BigEndianPrimitiveStream;
import ti.chimera.esf.LittleEndianPrimitiveStream;
import ti.chimera.esf.PrimitiveStream;
import ti.chimera.esf.sut.SUTConnection;
import ti.test.TestReporter;
import ti.test.Testable;
import ti.th.prim.Age_AgeEh_AggregateEntryInd;
import ti.th.prim.Age_AgeEh_EntryHeader;

/**
 * <B>EntryDecoder</B><BR><BR>
 *
 * The <b>EntryDecoder</b> class decodes a received
 * <b>Entries</b> transport message and queues the decoded entries.<br>
 *
 * When received entries are decoded, they are encapsulated in a (synchronized) F.I.F.O. queue
 * for later processing.
 */

public final class EntryDecoder implements Testable {
    /**
     * The connection decides byte order and padding rule for the aggregate and for every entry
     * body cut from it.
     */
    public EntryDecoder(Main main, SUTConnection connection) {
        super();

	_main = main;
	_sutConnection = connection;
    }


    /**
     * Byte order is read from the connection on every call, so an entry body uses the same byte
     * order and padding rule as the aggregate it came from.
     */
    private final PrimitiveStream createPrimitiveStream(byte[] rawData) {
	PrimitiveStream primStream = null;       

	if(_sutConnection.getIsBigEndian()) {
	    primStream = new BigEndianPrimitiveStream(_sutConnection.getPaddingRule(), rawData);
	} else {
	    primStream = new LittleEndianPrimitiveStream(_sutConnection.getPaddingRule(), rawData);
	}

	return(primStream);
    }


    /**
     * Adds an <b>Age_AgeEh_AggregateEntryInd</b> primitive to be decoded by the 
     * <b>EntryDecoder</b> class.<br>
     *
     * This method queues the entries received for later retrieval.
     */
    public final synchronized void addAggregateEntryInd(Age_AgeEh_AggregateEntryInd prim) {
	int rawDataAsInts[] = prim.getEntryUnits();
	byte rawData [] = new byte[rawDataAsInts.length];
	for(int i=0; i<rawData.length; ++i) {
	    // Only the low 8 bits of each unit are kept. For example, 0x1FF becomes (byte)0xFF, which
	    // is -1.
	    rawData[i] = (new Integer(rawDataAsInts[i])).byteValue();
	}

	PrimitiveStream primStream = createPrimitiveStream(rawData);

	testReport(DECODING_ENTRIES_N + prim.getNumValidEntries());
	// Entries are read one after another from the single aggregate stream, so each header starts
	// where the previous entry's padding ended.
	for(int i=0; i<prim.getNumValidEntries(); ++i) {
	    testReport(PROCESSING_ENTRY_N + i);

	    // Get header fields.
	    primStream.insertPrePadding(Age_AgeEh_EntryHeader.STRUCTURE);	
	    Age_AgeEh_EntryHeader entryHeader = new Age_AgeEh_EntryHeader(primStream);
	    primStream.insertPostPadding(Age_AgeEh_EntryHeader.STRUCTURE);

	    // Extract the raw Entry data.
	    testReport(DECODING_ENTRY_WITH_LENGTH_N + entryHeader.getLength());
	    // A negative length would make the array allocation fail, so both ends are checked before
	    // allocating.
	    if(entryHeader.getLength() < 0 || entryHeader.getLength() > rawData.length) {
		throw new IllegalArgumentException("Entry length " + entryHeader.getLength() +
						   " does not fit in " + rawData.length + " bytes of entry data.");
	    }
	    byte [] entryValues = new byte[entryHeader.getLength()];
	    for(int j=0; j<entryHeader.getLength(); ++j) {
		entryValues[j] = primStream.getByteDirect();
	    }

	    // Skip final padding.
	    int finalPadding = entryHeader.getLength();
	    // Bodies are padded to a multiple of 4 bytes. A length of 5 skips 3 bytes; a length of 8
	    // skips none. Skipping keeps the next header aligned.
	    while(finalPadding%4 != 0) {
		testReport(INSERTING_FINAL_PADDING);
		++finalPadding;
		primStream.getByteDirect();
	    }
	    
	    // The body gets its own stream, so reading an Entry never moves the aggregate's position.
	    PrimitiveStream decodeStream = createPrimitiveStream(entryValues);

	    Entry entry = new Entry(entryHeader.getTag(), entryHeader.getLength(), decodeStream);
	    // Entries are queued as they are decoded. If a later entry throws, the earlier entries
	    // from the same primitive stay in the queue.
	    _entryList.add(entry);
	}
    }


    /**
     * Returns the number of entries waiting to be processed.
     *
     * @return Number of Entries waiting to be processed.
     */
    public final int entryCount() {
	return(_entryList.size());
    }


    /**
     * Returns the next Entry object to be processed.  It returns in FIFO order.
     *
     * @return The next Entry object to receive.
     */
    public final Entry get() {
	// On an empty queue, LinkedList.remove(0) throws IndexOutOfBoundsException. A check with
	// entryCount followed by get is not atomic with other consumers.
	return(
	    (Entry)_entryList.remove(0)
	);
    }


    /* ****************************************************************************************************************** *
     * ****************************************************************************************************************** *
     * ****************************************************************************************************************** *
     *                                               Testable Interface.                                                  *
     * ****************************************************************************************************************** *
     * ****************************************************************************************************************** *
     * ****************************************************************************************************************** */
    /**
     * Sets the TestReporter instance to enable diagnostic reporting.
     *
     * @param tr The TestReporter instance.
     */
    public final void setTestReporter(TestReporter tr) {
	this.tr = tr;
    }


    /**
     * Allows notification of an internal event.
     *
     * @param message The message to annotate the internal event notification.
     */
    public final void testReport(String message) {
	// Reporting stays off until setTestReporter is given a non-null reporter.
	if(tr != null) {
	    tr.report(message);
	}
    }
    

    // Testable Interface.
    private TestReporter tr = null;
    // Decoding messages.
    public static final String DECODING_ENTRIES_N = "Decoding Entries.  The number of entries is ";
    public static final String PROCESSING_ENTRY_N = "Decoding an Entry.  The entry being decoded is ";
    public static final String INSERTING_HEADER_PADDING = "Inserting a byte of header padding.";
    public static final String DECODING_ENTRY_WITH_LENGTH_N = "Decoding an entry.  The length of the header is ";
    public static final String INSERTING_FINAL_PADDING = "Inserting a byte of final padding.";


    /**
     * The list is synchronized because get and entryCount run without the decoder's lock, while
     * addAggregateEntryInd holds it.
     */
    private final List _entryList = Collections.synchronizedList(new LinkedList());
    final Main _main;
    final SUTConnection _sutConnection;
}
