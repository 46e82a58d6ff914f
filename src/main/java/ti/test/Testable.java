/*
 * Lets a driver attach or detach the reporter that receives test reports.
 */
package ti.test;

public interface Testable
{

    public void setTestReporter(TestReporter reporter);

    public void testReport(String message);

}
