/*
 * PrintoutEvent for test-script output that adds an integer log level. Constructors set the stream
 * name and optionally the level. The binary form is the parent's fields followed by one int for
 * the level. The text block repeats the parent's block with an extra logLevel line.
 */
package ti.chimera.esf.event;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TestScriptPrintoutEvent extends PrintoutEvent
{
    /**
     * Stays 1 for constructors without a level argument, and for a no-arg instance until
     * readExternal replaces it.
     */
    private int logLevel = 1;

    /**
     * public constructor for <code>TestScriptPrintoutEvent</code>s.
     */
    public TestScriptPrintoutEvent (int nodeId, long timeStamp, int seqNum,
        String message, String streamName)
    {
        super (nodeId, timeStamp, seqNum, message);
        super.setStreamName (streamName);
    }


    /**
     * public constructor for <code>TestScriptPrintoutEvent</code>s.
     */
    public TestScriptPrintoutEvent (int nodeId, long timeStamp, int seqNum,
          String message, String streamName, int logLevel)
    {
        // Chains to set the message and stream name first, then overrides the default level.
        this (nodeId, timeStamp, seqNum, message, streamName);
        this.logLevel = logLevel;
    }

    /**
     * public constructor for <code>TestScriptPrintoutEvent</code>s.
     */
    public TestScriptPrintoutEvent (int nodeId, long timeStamp, int seqNum,
        String message, Color color, String streamName)
    {
        super (nodeId, timeStamp, seqNum, message, color);
        super.setStreamName (streamName);
    }


    /**
     * public constructor for <code>TestScriptPrintoutEvent</code>s.
     */
    public TestScriptPrintoutEvent (int nodeId, long timeStamp, int seqNum,
          String message, Color color, String streamName, int logLevel)
    {
        this (nodeId, timeStamp, seqNum, message, color, streamName);
        this.logLevel = logLevel;
    }


    /**
     * public default constructor.
     */
    public TestScriptPrintoutEvent ()
    {
    }

    public int getLogLevel ()
    {
        return logLevel;
    }

    public void setLogLevel (int logLevel)
    {
        this.logLevel = logLevel;
    }

    public void writeExternal (DataOutput out)
        throws IOException
    {
        super.writeExternal (out);

        // Written after all parent fields. readExternal reads it last in the same order, so the
        // two methods must stay in step.
        out.writeInt (logLevel);
    }


    public void readExternal (DataInput in)
        throws IOException
    {
        super.readExternal (in);

        // Requires the extra int written by this class's writeExternal. Bytes from a plain
        // PrintoutEvent end before it.
        this.logLevel = in.readInt ();
    }

	/** helper method for <code>stringify </code>.
     * Overridden from parent to include log level.
	 */
	protected String _stringifyRec (int ind)
	{
		String indent = "";
		for (int i = 0; i < ind; i++)
			indent += "  ";

		String result = "";
		result += indent+ "header = {\n";
		result += indent+ "    source = "+getStreamName ()+"\n";
		result += indent+ "    timeStamp = "+getTimeStamp ()+"\n";
		result += indent+ "    sequenceNumber = "+getSequenceNumber ()+"\n";
		result += indent+ "    printoutMessage = "+getMessage ()+"\n";
		result += indent+ "    logLevel = "+getLogLevel ()+"\n";
		result += indent+ "};\n";
		return result;
    }
}
