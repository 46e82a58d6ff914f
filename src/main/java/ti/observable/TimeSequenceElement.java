package ti.observable;

/**
 * Class to build a TimeSequenceElement
 */
public class TimeSequenceElement {
	protected String info;
	

	/**
	 * Constructor
	 *
	 * @param info
	 * 			an information string
	 *
	 */
	public TimeSequenceElement(String info) {
		this.info = info;
	}

	/**
	 * Gets the string info
	 *
	 * @return
	 * 			the string info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * A null info prints as an empty string, so subclasses can append it without showing "null".
	 */
	public String toString() {
		if(info != null) {
			return info;
		} else {
			return "";
		}
	}
}
