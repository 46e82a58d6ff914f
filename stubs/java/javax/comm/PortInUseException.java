/* Stand-in for javax.comm.PortInUseException (Java Communications API): the port is owned by another. */
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException(String currentOwner)
	{
		super("owned by " + currentOwner);
	}
}
