package ti.observable;

/**
  A class to build a element of type array
 */
public class TimeSequenceElementArray extends TimeSequenceElement {

	private double[] value;

	/**
	 * Constructor
	 * 
	 * @param value
	 * 			the value of the element
	 *
	 */
	public TimeSequenceElementArray(double[] value) {
		// With no info string given, toString ends in " : " with nothing after it.
		super("");
		this.value = value;
	}

	/**
	 * Constructor with an information string
	 *	
	 * @param value
	 * 			the value of the element
	 *
	 * @param info
	 * 			an information string
	 *
	 */	
	public TimeSequenceElementArray(double[] value, String info) {
		super(info);
		this.value = value;
	}

	/**
	 * Gets the value
	 *
	 * @return
	 * 			the value of the element
	 */
	public double[] getValue() {
		return value;
	}

	/**
	 * Formats as "[1.0,2.5] : info", and an empty array gives "[] : info". A null array throws
	 * NullPointerException, because length is read unchecked.
	 */
	public String toString() {
		String arrayString = "";
		
		if(value.length > 0) {
			arrayString = arrayString + value[0];
			for(int i=1; i< value.length; i++) {
				arrayString = arrayString + "," + value[i];
			}
		}

		return "[" + arrayString + "]" + " : " + super.toString();
	}
	
}
