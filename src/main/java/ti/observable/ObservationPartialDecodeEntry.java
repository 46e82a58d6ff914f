/*
 * Decodes only the header of an OBSERVATION entry, which holds an observable id and a rollover
 * counter. The rest of the body is kept as a PrimitiveStream for later parsing. create returns
 * null for any other tag. getDifference compares rollover counters on a 16-bit wraparound scale.
 */
package ti.observable;

import ti.age.Entry;
import ti.chimera.esf.PrimitiveStream;
import ti.th.obs.Observation;
import ti.th.prim.Age_AgeEh_EntryTagEnum;
import ti.th.prim.Obs_ObsEh_ObservationStruct;

public class ObservationPartialDecodeEntry implements CleanEntry, Observation
{
	public static ObservationPartialDecodeEntry create(Entry entry)
	{
		ObservationPartialDecodeEntry doObservationEntry = null;

		if ( entry.getTag() == Age_AgeEh_EntryTagEnum.OBSERVATION.longValue()) {
			PrimitiveStream primStream = entry.getBody(); 
			// The struct is built from this stream before getStreamForRemaining is called on it.
			// The kept stream therefore starts wherever the struct's reads left off.
			Obs_ObsEh_ObservationStruct data = 
				new Obs_ObsEh_ObservationStruct(primStream);
			doObservationEntry = 
				new ObservationPartialDecodeEntry(data.getObservableId(),
																					data.getObservationRollover(),
																					primStream.getStreamForRemaining());
		}
	
		return doObservationEntry;
	}

	//Constructor
	public ObservationPartialDecodeEntry(int observableId, int rolloverCounter, 
																			 PrimitiveStream undecodedData) 
	{ 
		_observableId = observableId;
		_rolloverCounter = rolloverCounter;
		_undecodedData = undecodedData;
	}
	
	public int getDifference(int otherValue)
	{
	        // Take a counter of 10 against 65530: the raw result is -65520, which is below -32768,
	        // so adding 65536 gives 16. Take 65530 against 10: the raw result is 65520, above
	        // 32768, so it becomes -16. For counters in 0..65535 the result lies in -32768..32768.
	        int difference = getRolloverCounter() -otherValue;
		if(difference < (-1*THRESHOLD)) {
		    difference = difference + ROLLOVER;
		}
		if(difference > THRESHOLD) {
		    difference = difference - ROLLOVER;
		}
		return difference; 
	}

	// observable id
	public int getId()
	{
		return _observableId;
	}
	// rollover counter
	public int getRolloverCounter()
	{
		return _rolloverCounter;
	}
	
	public PrimitiveStream getUndecoded()
	{
		return _undecodedData.getStreamForRemaining();
	}
	
	public String toString()
	{
		return " observableId:" + _observableId
			+ " rolloverCtr:"    + _rolloverCounter;
	}

	private final int _observableId;
	private final int _rolloverCounter;
	private final PrimitiveStream _undecodedData;
	
	/**
	 * A cycle is 2^16 counts, and THRESHOLD is half of that. Counters more than half a cycle apart
	 * are treated as having wrapped.
	 */
	private final static int ROLLOVER = 65536;
	private final static int THRESHOLD = 32768;
	
}
