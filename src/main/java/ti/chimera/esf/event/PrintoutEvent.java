/*
 * Event that carries one printout message, an optional stream name, and a display color that
 * defaults to RGB (255, 153, 153). The binary layout is node id, time stamp, sequence number,
 * message, stream name, packed RGB. The Externalizable methods delegate to the
 * DataInput/DataOutput methods by casting. Subclasses append their own fields after calling these
 * methods. _stringifyRec is protected so subclasses can replace the text block that stringify
 * wraps.
 */
package ti.chimera.esf.event;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PrintoutEvent
 implements Event, Externalizable
{
	private int sourceNodeId;
	private long timeStamp;
	private int sequenceNumber;

    /**
     * Must be non-null before writeExternal, because writeUTF rejects null.
     */
    private String printoutMessage = null;
    /**
     * No constructor here sets this. writeExternal writes a name never set as an empty one.
     */
    private String streamName = null;
    private Color bgColor = new Color (255, 153, 153);

    public PrintoutEvent (int nodeId, long timeStamp, int seqNum, String message)
    {
        this.sourceNodeId    = nodeId;
        this.timeStamp = timeStamp;
        this.sequenceNumber = seqNum;
		this.printoutMessage = message;
    }

    /**
     * bgColor must be non-null for writeExternal, which calls getRGB on it.
     */
    public PrintoutEvent (int nodeId, long timeStamp, int seqNum,
        String message, Color bgColor)
    {
        this.sourceNodeId    = nodeId;
        this.timeStamp = timeStamp;
        this.sequenceNumber = seqNum;
		this.printoutMessage = message;
        this.bgColor = bgColor;
    }

    /** public default constructor needed for externalizable interface.
     */
	public PrintoutEvent ()
	{
	}

    public String getStreamName ()
    {
        return streamName;
    }

    public void setStreamName (String name)
    {
        streamName = name;
    }

	public final int getSourceNodeId ()
	{
		return sourceNodeId;
	}

	public final long getTimeStamp ()
    {
        return timeStamp;
    }


	public final int getSequenceNumber ()
	{
		return sequenceNumber;
	}

	/** reduces to a standardized representation of this event
	 *	as a string.  The format is as follows:
	 *
	 *	    "{
	 *	      header = {
	 *	          source = <stream name>
	 *	          timeStamp = <event's time stamp>
	 *	          sequenceNumber = <event's sequence number>
	 *	          printoutMessage = <message>
	 *	      };
	 *	    };
	 *	    "
	 */
	public final String stringify ()
	{
		return "{\n" +_stringifyRec (1)+ "};\n";
    }

	/** helper method for <code>stringify </code>.
	 */
	protected String _stringifyRec (int ind)
	{
		// Uses two spaces per level. stringify passes 1, giving two spaces on the header line and
		// six on each field line.
		String indent = "";
		for (int i = 0; i < ind; i++)
			indent += "  ";

		String result = "";
		result += indent+ "header = {\n";
		// Prints "null" when no stream name was ever set or read.
		result += indent+ "    source = "+getStreamName ()+"\n";
		result += indent+ "    timeStamp = "+getTimeStamp ()+"\n";
		result += indent+ "    sequenceNumber = "+getSequenceNumber ()+"\n";
		result += indent+ "    printoutMessage = "+getMessage ()+"\n";
		result += indent+ "};\n";
		return result;
    }

    public void readExternal (DataInput in)
        throws IOException
    {
		sourceNodeId    = in.readInt ();
        timeStamp = in.readLong ();
		sequenceNumber = in.readInt ();
        printoutMessage = in.readUTF ();
        // A name written while null comes back as an empty string, so after a round trip
        // getStreamName returns "" rather than null.
        streamName = in.readUTF ();
        // Color(int) ignores alpha, so the restored color is always opaque.
        bgColor = new Color (in.readInt ());
    }

    /**
     * ObjectInput extends DataInput, so this cast always succeeds.
     */
    public void readExternal (ObjectInput in)
        throws IOException
    {
        readExternal ((DataInput)in);
    }

    public void writeExternal (DataOutput out)
        throws IOException
    {
		out.writeInt  (sourceNodeId);
        out.writeLong (timeStamp);
        out.writeInt  (sequenceNumber);
        out.writeUTF  (printoutMessage);
        out.writeUTF  (streamName == null ? "" : streamName);
        out.writeInt  (bgColor.getRGB ());
    }

    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        writeExternal ((DataOutput)out);
    }

    public String getMessage ()
    {
        return printoutMessage;
    }

    public final Color getBgColor ()
    {
        return this.bgColor;
    }

    public final void setBgColor (Color bgColor)
    {
        this.bgColor = bgColor;
    }
}
