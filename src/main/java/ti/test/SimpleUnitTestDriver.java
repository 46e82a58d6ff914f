/*
 * Runs unit tests and writes pass/fail lines to an optional Writer. perform hands this driver to
 * the UnitTest's performTest, which can call back into test or enduranceTest. test attaches a
 * collecting reporter to the UnitTest and the objects under test, runs the entry, detaches the
 * reporters, then checks the collected report strings and any thrown class against what was
 * expected. enduranceTest reruns an entry until iteration and time limits are met, then prints
 * frequency and period. Output goes through display, which writes whenever a writer exists, or
 * verbose, which also needs the verbose flag.
 */
package ti.test;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SimpleUnitTestDriver extends UnitTestDriver
{


    // implementation and driver methods


    /**
     *  This SimpleUnitTestDriver Constructor
     *
     *  @param isVerbose true if verbose output is desired
     *  @param out The output stream to write test output to, null if no output desired
     */

    public SimpleUnitTestDriver(boolean isVerbose, Writer out)
    {
        _isVerbose = isVerbose;
        _out = out;
    }
    

    /**
     *  Get a TestReporter that collects received test reports
     *
     *  @param dest the place to append received test reports
     *
     *  @return a TestReporter impl which appends each report to dest
     */

    private TestReporter getTestReporter(final LinkedList dest)
    {
        // Each message is appended to the shared dest list in arrival order; report is
        // synchronized on this reporter so concurrent reports do not interleave inside the
        // LinkedList.
        return new TestReporter()
        {

            public synchronized void report(String message) { dest.add(message); }
	    

        };	
    } 


    /**
     *  Perform test
     */

    public synchronized boolean perform(UnitTest unitTest) throws IOException
    {
        // The banner and closing rule appear only in verbose mode, while the PASS/FAIL line for
        // the whole UnitTest is always written when a writer exists.
        verbose(0, "**" + unitTest.getName() + "**************" );
	boolean retval = unitTest.driverPerform(this);
	String outString = retval ? PASS_STRING : FAIL_STRING;
	display(0, outString + unitTest.getName());
	verbose(0, "          -----------");
	if(_out != null) _out.flush();
	return retval;
    }


    /**
     *  Perform test
     */

    public synchronized boolean test(	UnitTest unitTest,
					String testElementName,
					Testable[] underTest,
					String[] expectedReports,
					Class expectedThrown,
					TestEntry theTest)
				throws IOException
    {
	Throwable caught = null;
	LinkedList received = new LinkedList();
	// expectedReports must not be null, since asList would fail before the try; pass an empty
	// array to expect no reports.
	List expected = Arrays.asList(expectedReports);

        try
	{
	    try
	    { 
		TestReporter testReporter = getTestReporter(received);

		// Set underTest
		//
		unitTest.setTestReporter(testReporter);
		// A null underTest array is allowed and simply skips attaching reporters.
		for(int i = 0; underTest != null && i < underTest.length; i++)
		{
		    underTest[i].setTestReporter(testReporter);
		}

		// Any Throwable from the entry, including Errors, is recorded rather than propagated, so
		// cleanup and reporting still run.
		theTest.run();
	    }
	    catch (Throwable t) 
	    {
	        caught = t;
	    }
        }
        finally
	{
	    // Clean up underTest
	    for(int i = 0; underTest != null && i < underTest.length; i++)
	    {
	        // Detaching in finally means reports sent after the test ends are not added to this
	        // test's list; UnitTest.testReport drops messages when no reporter is set.
	        underTest[i].setTestReporter(null);
	    }
	    unitTest.setTestReporter(null);
        }

	// Passes only if nothing was expected and nothing was thrown, or the thrown class is exactly
	// the expected class; a subclass of the expected class fails.
	boolean throwablePass = (expectedThrown == null && caught == null) ||
				(caught != null &&
				 caught.getClass() == expectedThrown);
	
	// List equality needs the same strings in the same order and count, so expected ["a","b"]
	// against received ["b","a"] fails.
	boolean reportPass = expected.equals(received);

	if(reportPass && throwablePass)
	{
	    verbose(2, PASS_STRING + unitTest.getName() + ":" + 
						testElementName);
	}
	else
	{
	    display(2, FAIL_STRING + unitTest.getName() + ":" + 
						testElementName);
	}

	if(!throwablePass)
	{
	    if(expectedThrown == null)
	    {
		// caught is non-null here, because throwablePass is false while no exception was expected.
		display(4, "Unexpected Exception "+caught.getClass().getName());
		display(6, "Stack trace follows.. ");	
		if(_out != null) caught.printStackTrace( new PrintWriter(_out) );
	    
	    }
	    else
	    {
		display(4, "Expected Exception " + expectedThrown.getName());
		if(caught == null)
		{
		    display(4, "no exception thrown");
		}
		else
		{
		    display(4, "Unexpected Exception " +
						caught.getClass().getName());
		    display(6, "Stack trace follows.. ");	
		    if(_out != null) caught.printStackTrace( new PrintWriter(_out) );
		}
	    }
	}

	if(!reportPass)
	{
	    display(4, "Expected " + expected.size() + " reports");	
	    displayStringList(6, expected);	
	    display(4, "Received " + received.size() + " reports");	
	    displayStringList(6, received);	
	}
	if (!reportPass || !throwablePass)
	{
	    // Writes a blank line to separate failure details from the next result.
	    display(0, "");
	}
	return reportPass && throwablePass;
    }


    /**
     *  Display a single string list on caller supplied output stream.
     */

    private void displayStringList(int indent, List list) throws IOException
    {
	for(Iterator i = list.iterator(); i.hasNext();)
	{
	    // The cast holds because received only gets strings from report, and expected comes from a
	    // String array.
	    String value = (String)i.next();
	    display(indent, value);
	}
    }


    /**
     *  Write out verbose text if enabled
     */

    private void verbose(int indent, String string) throws IOException
    {
	if(_out == null) return;
	if(_isVerbose)
	{
	    // The indent is a count of spaces, not levels.
	    for(; indent > 0; --indent)
	    {
		_out.write(" ");
	    }
	    _out.write(string + "\n");
	    _out.flush();
	}
    }


    /**
     *  Write out text if enabled
     */

    private void display(int indent, String string) throws IOException
    {
	if(_out == null) return;
	for(; indent > 0; --indent)
	{
	    _out.write(" ");
	}
	_out.write(string + "\n");
	_out.flush();
    }


    /**
     *  Perform test
     */

    public synchronized boolean enduranceTest(	UnitTest unitTest,
						String testElementName,
						int minIterations,
						int minDuration_ms,
						int testDuration_ms,
						TestEntry theTest)
				throws IOException
    {
        Throwable caught = null;
	long duration = 0;
	int iterations = 0;
	
	try 
	{
	    // The do-while runs the entry at least once. It stops at testDuration_ms, or earlier once
	    // both minIterations and minDuration_ms are reached. With 100, 1000 and 5000, it ends at
	    // about 1000 ms if 100 cycles are done by then, and otherwise at 5000 ms.
	    long start = System.currentTimeMillis();
	    do
	    {
	        theTest.run();

		long stop = System.currentTimeMillis();
		duration = (stop - start);
		++iterations;
	    }
	    while(	duration < testDuration_ms &&
			(	iterations < minIterations ||
				duration < minDuration_ms
			)
		);
	}
	catch(Throwable t)
	{
	    caught = t;
	}

	String header = unitTest.getName() + ":" + testElementName;

	DecimalFormat fmt = new DecimalFormat("#,##0.0000");
	FieldPosition fp = new FieldPosition(DecimalFormat.INTEGER_FIELD);

	//actual/reported
        double frequency = (1000.0*iterations)/(duration+1e-3);
	// If the first run throws, iterations and duration are both 0 and this double division yields
	// NaN rather than an exception.
	double period = ((double)duration)/((double)iterations);
	String summary =
	    duration + "ms" +
	    " for " + iterations + " cycles:" +
	    " freq=" +
	    fmt.format(frequency, new StringBuffer(), fp).toString() +
	    "Hz" +
	    " period=" +
	    fmt.format(period, new StringBuffer(), fp).toString() +
	    "ms";
	
	//expected/reported
	double minFrequency = ((double)(1000*minIterations))/(testDuration_ms+1e-3);
	// Gives the period needed to fit minIterations into testDuration_ms; a minIterations of 0
	// yields Infinity.
	double minPeriod = ((double)testDuration_ms)/((double)minIterations);
	String minimumSummary =
	    "freq=" +
	    fmt.format(minFrequency, new StringBuffer(), fp).toString() +
	    "Hz" +
	    " period=" +
	    fmt.format(minPeriod, new StringBuffer(), fp).toString() +
	    "ms";
	
	boolean retval;

	// Elapsed time is not judged, only the exception and the cycle count. Reaching the
	// testDuration_ms cap after 80 of a required 100 cycles fails.
	if(caught != null || iterations < minIterations)
	{
	    retval = false;
	    display(2, FAIL_STRING + header);
	    display(4, "MINIMUM REQUIRED: " + minimumSummary);
	    display(4, "ACTUAL: " + summary);
	}
	else
	{
	    retval = true;
	    display(2, PASS_STRING + header);
	    display(4, summary);
	}

	return retval;
    }


    
    // member variables
    
    public final static String PASS_STRING =  "[PASS] ";
    /**
     * Prefixes placed in front of the test name on each result line.
     */
    public final static String FAIL_STRING =  "[FAIL] ";

    /**
     * When false, only results and failure details are written, never banners or passing element
     * lines.
     */
    private boolean _isVerbose;
    /**
     * A null writer suppresses all output; each display or verbose call flushes it.
     */
    private Writer _out;

}
