package ti.observable;

/**
 * This class represents a stream to which TimeSequenceElement will be posted
 */
public class TimeSequenceElementStream {
	
	String name;
	/**
	 * Names the element class posted to this stream, TimeSequenceElementReal.class or
	 * TimeSequenceElementArray.class. It is stored as given; this class does not compare it
	 * against anything.
	 */
	Class contract;
	String unit;
	/**
	 * Stays 0 when the three-argument constructor is used. It is only meaningful for an array
	 * contract.
	 */
	int arraySize;

	/**
	 * This constructor allocates a stream with the appropriate 
	 * indication of the content of the stream.
	 * When contract is TimeSequenceElementReal.class, then, 
	 * elements with a value of type double are stored.
	 * When contract is TimeSequenceElementArray.class, then, 
	 * elements with a value of type array of doubles
	 * are stored.
	 *
	 * @param name human meaningful name of the stream
	 *
	 * @param contract TimeSequenceElementReal.class for a stream
	 * carrying elements of type real; 
	 * TimeSequenceElementArray.class for a stream carrying 
	 * elements of type array
	 *
	 * @param unit a string indicating the unit in which the data 
	 * is expressed
	 *
	 */
	public TimeSequenceElementStream(String name, Class contract, String unit) {
		// This form leaves arraySize at its default of 0.
		this.name = name;
		this.contract = contract;
		this.unit = unit;
	}

	/**
	 * This constructor allocates a stream with the appropriate 
	 * indication of the content of the stream. 
	 * When contract is TimeSequenceElementArray.class, arraySize
	 * defines the array size.
	 * When contract is TimeSequenceElementReal.class, then,
	 * elements with a of value of type real are posted.
	 * In this case, arraySize is ignored.
	 *
	 * @param name human meaningful name of the stream
	 *
	 * @param contract <code>TimeSequenceElementReal.class</code> for a stream carrying 
	 * elements of type real
	 *
	 * @param unit a string indicating the unit in which the data 
	 * is expressed
	 *
	 * @param arraySize size of the array if the contract is an array
	 */
	public TimeSequenceElementStream(String name, Class contract, String unit, int arraySize) {
		// arraySize is stored whatever the contract is. Readers of a real-valued stream should
		// ignore it.
		this.name = name;
		this.contract = contract;
		this.unit = unit;
		this.arraySize = arraySize;
	}

	public String getName() {
		return name;
	}
	
	public Class getContract() {
		return contract;
	}
	
	public String getUnit() {
		return unit;
	}

	public int getArraySize() {
		return arraySize;
	}
}
