/* Stand-in for javax.comm.CommPortIdentifier (Java Communications API): the system property javax.comm.port.<NAME> maps a port to tcp:<host>:<port> or to a file path such as a pty. */
package javax.comm;

import java.io.File;
import java.util.Hashtable;

public class CommPortIdentifier
{
	private static final Hashtable owners = new Hashtable();

	private final String name;
	private final String target;

	private CommPortIdentifier(String name, String target)
	{
		this.name = name;
		this.target = target;
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
	{
		String target = System.getProperty("javax.comm.port." + name);
		if (target == null)
			throw new NoSuchPortException("no system property javax.comm.port." + name);
		if (!target.startsWith("tcp:") && !new File(target).exists())
			throw new NoSuchPortException(name + " is mapped to " + target + ", which does not exist");
		return new CommPortIdentifier(name, target);
	}

	/**
	 * Waits up to timeout ms for another owner to close the port.
	 */
	public CommPort open(String appName, int timeout) throws PortInUseException
	{
		long end = System.currentTimeMillis() + timeout;
		synchronized (owners)
		{
			long left;
			while (owners.containsKey(name) && (left = end - System.currentTimeMillis()) > 0)
			{
				try
				{
					owners.wait(left);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			if (owners.containsKey(name))
				throw new PortInUseException((String) owners.get(name));
			owners.put(name, appName);
		}
		return new CommPort(this, target);
	}

	void release()
	{
		synchronized (owners)
		{
			owners.remove(name);
			owners.notifyAll();
		}
	}
}
