/*
 * Event that carries a named observation, its text content, and a display background color that
 * defaults to RGB (255, 204, 255). The DataInput/DataOutput methods hold the binary layout: node
 * id, time stamp, sequence number, name, content, packed RGB. The Externalizable methods cast
 * their Object streams and delegate to those methods, so both paths produce identical bytes.
 * stringify wraps a text block built from the getters.
 */
package ti.chimera.esf.event;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ObservableEvent
 implements Event, Externalizable
{
	private int sourceNodeId;
	private long timeStamp;
	private int sequenceNumber;

    private String observableName = null;
    private String observationContent = null;
    /**
     * This default is kept when a constructor doesn't supply a color. readExternal always replaces
     * it.
     */
    private Color bgColor = new Color (255, 204, 255);

    public ObservableEvent (int nodeId, long timeStamp, int seqNum,
        String name, String observationContent)
    {
        this.sourceNodeId    = nodeId;
        this.timeStamp = timeStamp;
        this.sequenceNumber = seqNum;
		this.observableName = name;
        this.observationContent = observationContent;
    }

    /**
     * bgColor is stored as given. It must be non-null for writeExternal, which calls getRGB on it.
     */
    public ObservableEvent (int nodeId, long timeStamp, int seqNum,
        String name, String observationContent, Color bgColor)
    {
        this.sourceNodeId    = nodeId;
        this.timeStamp = timeStamp;
        this.sequenceNumber = seqNum;
        this.observableName = name;
        this.observationContent = observationContent;
        this.bgColor = bgColor;
    }

    /** public default constructor needed for externalizable interface.
     */
	public ObservableEvent ()
	{
	}

    public String getObservableName ()
    {
        return observableName;
    }

    public String getObservationContent()
    {
        return observationContent;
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
	 *	          timeStamp = <event's time stamp>
	 *	          sequenceNumber = <event's sequence number>
	 *	          observableName = <observable name>
	 *	          observationContent = <observation content>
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
	private String _stringifyRec (int ind)
	{
		// Uses two spaces per level. stringify passes 1, so the header line gets two spaces and
		// each field line gets six.
		String indent = "";
		for (int i = 0; i < ind; i++)
			indent += "  ";

		String result = "";
		result += indent+ "header = {\n";
		result += indent+ "    timeStamp = "+getTimeStamp ()+"\n";
		result += indent+ "    sequenceNumber = "+getSequenceNumber ()+"\n";
		result += indent+ "    observableName = "+getObservableName ()+"\n";
        result += indent+ "    observationContent = "+getObservationContent ()+"\n";
		result += indent+ "};\n";
		return result;
    }

    /**
     * Must read fields in exactly the order writeExternal writes them. Any mismatch shifts every
     * later field.
     */
    public void readExternal (DataInput in)
        throws IOException
    {
		sourceNodeId    = in.readInt ();
        timeStamp = in.readLong ();
		sequenceNumber = in.readInt ();
        observableName = in.readUTF ();
        observationContent = in.readUTF ();
        // new Color(int) ignores the alpha byte that getRGB writes, so the color is always
        // restored as opaque.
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
        // writeUTF throws on null, so the name and content must be set. It also fails on strings
        // whose encoding exceeds 65535 bytes.
        out.writeUTF  (observableName);
        out.writeUTF  (observationContent);
        out.writeInt  (bgColor.getRGB ());
    }

    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        writeExternal ((DataOutput)out);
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
