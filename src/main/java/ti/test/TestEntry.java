package ti.test;

/**
 *  The unit test interface for entry to test block code.
 */

public interface TestEntry
{

    /**
     * The test body; any Throwable it throws is caught by the driver and checked against the
     * expected type.
     */
    public void run() throws Throwable;

}
