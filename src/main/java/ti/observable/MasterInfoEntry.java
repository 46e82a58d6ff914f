/*
 * Decodes an entry tagged OBSERVABLE_SET_CHANGE into an immutable record of four counts, read from
 * its body through Obs_ObsEh_MasterInfoStruct. create returns null for any other tag, so a caller
 * can offer the same entry to several decoders in turn. The counts are fixed at construction and
 * are read back only through the getters and toString.
 */
package ti.observable;

import ti.age.Entry;
import ti.th.prim.Age_AgeEh_EntryTagEnum;
import ti.th.prim.Obs_ObsEh_MasterInfoStruct;

public class MasterInfoEntry implements CleanEntry
{
	public static MasterInfoEntry create(Entry entry)
	{
		MasterInfoEntry doMasterInfoEntry = null;

		// The tag enum is compared through its long value; only a matching tag causes the body to
		// be decoded.
		if (entry.getTag() == Age_AgeEh_EntryTagEnum.OBSERVABLE_SET_CHANGE.longValue()) {
			Obs_ObsEh_MasterInfoStruct data = 
				new Obs_ObsEh_MasterInfoStruct(entry.getBody());
				
			doMasterInfoEntry = 
				new MasterInfoEntry(data.getObservableMax(),
													data.getObservableMaxCurrent(),
													data.getObservationMaxLength(),
													data.getMaxTimeRefs());
		}

		return doMasterInfoEntry;
	}

	//Constructor
	public MasterInfoEntry(int maxObs, int maxCurrentObs, int obsvLen, int timeRefCount)
	{
		_maxObs     = maxObs;
		_maxCurrObs = maxCurrentObs;
		_maxObsvLen = obsvLen;
		_totalTimeRefs = timeRefCount;
	}
	
	// maximum number of observables
	public int getMaximumObservables()
	{
		return _maxObs;
	}

	// maximum current observable
	public int getMaximumCurrentObservable()
	{
		return _maxCurrObs;
	}

	// maximum observation length
	public int getMaximumObservationLength()
	{
		return _maxObsvLen;
	}
	
	// total number of time references
	public int getTotalTimeReferences()
	{
		return _totalTimeRefs;
	}
	
	public String toString()
	{
		// The first field is printed under the label totalObs, so log lines show
		// getMaximumObservables under that name.
		return " totalObs:"            + _maxObs
	    + " maxCurrentObs:"        + _maxCurrObs
			+ " maxObservationLength:" + _maxObsvLen
			+ " totalTref:"            + _totalTimeRefs;
	}
	
	private final int _maxObs;
	private final int _maxCurrObs;
	private final int _maxObsvLen;
	private final int _totalTimeRefs;
}
