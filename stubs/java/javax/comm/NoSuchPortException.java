/* Stand-in for javax.comm.NoSuchPortException (Java Communications API): the port name is not mapped. */
package javax.comm;

public class NoSuchPortException extends Exception
{
	public NoSuchPortException(String message)
	{
		super(message);
	}
}
