package ti.test;

import java.io.IOException;

/**
 *  This class is the basic unit test driver interface for
 *  developer tests
 */

public class
UnitTestDriver
{
    
    
    // implementation and driver methods
    

    /**
     *  Perform a test
     *
     *  @param unitTest the UnitTest under test
     *  @param theTest the entry point to the test code
     *
     *  @return a boolean to indicate success of test
     */

    public boolean
    test (	UnitTest unitTest,
		String testElementName,
		Testable[] underTest,
		String[] expectedReports,
		Class expectedThrown,
		TestEntry theTest)
		throws IOException
    {
	// The base driver fails every element; a subclass must override this to run anything.
	return false;
    }

    /**
     *  Perform an endurance test 
     *
     *  @param unitTest the UnitTest under test
     *  @param theTest the entry point to the test code
     *
     *  @return a boolean to indicate success of test
     */

    public boolean
    enduranceTest (   UnitTest unitTest,
		String testElementName,
		int minIterations,
		int minDuration_ms,
		int testDuration_ms,
		TestEntry theTest)
		throws IOException
    {
	// Fails without running theTest, so endurance checks only pass in a driver that overrides
	// this.
	return false;
    }


    /**
     *  Perform a test collection
     *
     *  @param unitTest the UnitTest whose test elements will be performed
     *
     *  @return a boolean indicating test collection passed
     */

    public boolean
    perform(UnitTest ut) throws IOException { return false; }

    
}
