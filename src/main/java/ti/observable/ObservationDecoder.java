/*
 * Classifies an entry by trying the observation decoder first and the master-info decoder second,
 * and keeps the first non-null result. Each decoder returns null unless the entry's tag is its
 * own. Every call reports to an optional TestReporter, either the decoded entry's text or a
 * message naming the unhandled tag.
 */
package ti.observable;

import ti.age.Entry;
import ti.test.TestReporter;
import ti.test.Testable;

public final class ObservationDecoder implements Testable
{
	public CleanEntry createCleanEntry(Entry entry)
	{
		CleanEntry returnValue = null;
		
		// returnValue is still null here, so this check always passes; the sequence only fixes
		// which decoder gets the first try.
		if (returnValue == null) {
			returnValue = ObservationPartialDecodeEntry.create(entry);
		}
		
		if (returnValue == null) {
			returnValue = MasterInfoEntry.create(entry);
		}
		
		// Unknown tags are reported and then returned to the caller as null.
		if (returnValue == null) {
			testReport(UNHANDLEABLE_ENTRY_TYPE_N + entry.getTag());
		} else {
			testReport(returnValue.toString());
		}
		return returnValue;
	}
	
	/********
	* TEST *
	********/
	public final void setTestReporter(TestReporter testReporter)
	{
		this._testReporter = testReporter;
	}

	public final void testReport(String string)
	{
		// Reporting does nothing until setTestReporter has been given a non-null reporter.
		if (_testReporter != null) {
			_testReporter.report(string);
		}
	}
	
	/* TEST variable */
	private TestReporter _testReporter = null;
	public static final 
	String UNHANDLEABLE_ENTRY_TYPE_N = "ObservationDecoder cannot handle an entry of type ";

}
