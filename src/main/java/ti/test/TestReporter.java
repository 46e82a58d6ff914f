/*
 * Receives report messages that drivers collect and compare with expected messages.
 */
package ti.test;

public interface TestReporter
{

    public void report(String message);

}
