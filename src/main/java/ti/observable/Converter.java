package ti.observable;

import ti.th.obs.Observation;

/**
 * Subclasses supply convert. The names and the stream array are fixed at construction.
 */
public abstract class Converter {
	/**
	 * The name of this converter.
	 */
	String converterName;
	/**
	 * The name of the observable to which this converter belongs.
	 */
	String observableName;
	/**
	 * An array of all substreams from which this converter pulls data.
	 */
	TimeSequenceElementStream tseStreams[];

	public Converter(String converterName, String observableName, TimeSequenceElementStream tseStreams[]) {
		this.converterName = converterName;
		this.observableName = observableName;
		// The array is kept by reference and handed out as-is by getTimeSequenceElementStreams, so
		// a change made by either side is seen by both.
		this.tseStreams = tseStreams;
	}

	/**
	 * Return the name of this converter.
	 * 
	 * @return the name of this converter
	 */
	public String getConverterName() {
		return converterName;
	}

	/**
	 * Return the name of the observable associated with this converter.
	 * 
	 * @return the name of the observable associated with this converter
	 */
	public String getObservableName() {
		return observableName;
	}

	/**
	 * Return an array of TimeSequenceElementStreams that are required to
	 * generate TimeSequenceElements from this converter.
	 * 
	 * @return an array of TimeSequenceElementStreams required by this converter.
	 */
	public TimeSequenceElementStream[] getTimeSequenceElementStreams() {
		return tseStreams;
	}

	/**
	 * Converts an observation into TimeSequenceElements.
	 * 
	 * @param obs
	 *            the observation to convert
	 * @return the result of the conversion
	 */
	public abstract TimeSequenceElement[] convert(Observation obs);
}
