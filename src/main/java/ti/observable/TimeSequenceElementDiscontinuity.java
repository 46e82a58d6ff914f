package ti.observable;

/**
  A class to build a TimeSequenceElement indicating a stream discontinuity
 */
public class TimeSequenceElementDiscontinuity extends TimeSequenceElement {

	private int count;

	/**
	 * Constructor with an information string
	 *	
	 * @param count
	 * 			the count of the discontinuity
	 *
	 * @param info
	 * 			an information string
	 *
	 */	
	public TimeSequenceElementDiscontinuity(int count, String info) {
		// Unlike the other element types, there is no constructor without an info string.
		super(info);
		this.count = count;
	}

	/**
	 * Gets the discontinuity count
	 *
	 * @return
	 * 			the discontinuity count
	 */
	public int getValue() {
		return count;
	}

	/**
	 * Prints as "count : info", for example "3 : gap".
	 */
	public String toString() {
		return count + " : " + super.toString();
	}
}
