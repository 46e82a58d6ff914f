package ti.observable;

/**
  A class to build a TimeSequenceElement of type real
 */
public class TimeSequenceElementReal extends TimeSequenceElement {

	private double value;

	/**
	 * Constructor
	 * @param value
	 * 				the value of the element
	 */
	public TimeSequenceElementReal(double value) {
		// With no info string given, toString ends in " : ". For example, 1.5 prints as "1.5 : ".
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
	public TimeSequenceElementReal(double value, String info) {
		super(info);
		this.value = value;
	}

	/**
	 * Gets the real value of the element
	 *
	 * @return
	 * 			the value of the element
	 */
	public double getValue() {
		return value;
	}

	/**
	 * For example, value 1.5 with info "V" prints "1.5 : V".
	 */
	public String toString() {
		return value + " : " + super.toString();
	}
}
