/* Stand-in for javax.comm.CommPort (Java Communications API): the port's streams are a TCP socket or a file such as a pty. */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CommPort
{
	private final CommPortIdentifier id;
	private final String target;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private boolean closed;

	CommPort(CommPortIdentifier id, String target)
	{
		this.id = id;
		this.target = target;
	}

	/**
	 * Opens the link on first use, so that a failure shows as an IOException.
	 */
	private synchronized void link() throws IOException
	{
		if (closed)
			throw new IOException("port closed");
		if (in != null)
			return;
		if (target.startsWith("tcp:"))
		{
			int colon = target.lastIndexOf(':');
			socket = new Socket(target.substring(4, colon), Integer.parseInt(target.substring(colon + 1)));
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}
		else
		{
			in = new FileInputStream(target);
			out = new FileOutputStream(target);
		}
	}

	public InputStream getInputStream() throws IOException
	{
		link();
		return in;
	}

	public OutputStream getOutputStream() throws IOException
	{
		link();
		return out;
	}

	public synchronized void close()
	{
		if (closed)
			return;
		closed = true;
		try
		{
			if (socket != null)
				socket.close();
			else if (in != null)
			{
				in.close();
				out.close();
			}
		}
		catch (IOException e)
		{
			// the port is released all the same
		}
		id.release();
	}
}
