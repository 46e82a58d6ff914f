package ti.test;

/**
 *  A UnitTest for managing a UnitTest.
 */

public class
UnitTest implements Testable
{

    public
    UnitTest(String name)
    {
	_name = name;
    }
    

    public String
    getName() { return _name; }


    // implementation and driver methods

    

    protected boolean
    performTest(UnitTestDriver driver) { return true; } // default in all pass


    /**
     * Final, so drivers always enter through here. Synchronized, so one UnitTest never runs its
     * elements twice at once.
     */
    final synchronized boolean
    driverPerform(UnitTestDriver driver)
    {
	return performTest(driver);
    }


    /**
     *  Set the testReport target
     */	
    
    public final void setTestReporter(TestReporter testReporter)
    {
	_testReporter = testReporter;
    }


    /**
     *  Send a string to the current testReporter if one is set
     */

    public final void testReport(String string)
    {
	// With no reporter set, the report is dropped.
	if(_testReporter != null) _testReporter.report(string);
    }


    /**
     *  The current test report target, null if none
     */

    private TestReporter _testReporter = null;

    private final String _name;

}
