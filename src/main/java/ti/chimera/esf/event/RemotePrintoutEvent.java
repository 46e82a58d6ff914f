/*
 * PrintoutEvent whose constructors also set the stream name. It adds no fields, so its bytes and
 * text match PrintoutEvent's. The no-arg constructor allows reflective creation before
 * readExternal.
 */
package ti.chimera.esf.event;

import java.awt.Color;

public class RemotePrintoutEvent
extends PrintoutEvent
{
    public RemotePrintoutEvent
        (int nodeId, long timeStamp, int seqNum, String message, String streamName)
    {
        super (nodeId, timeStamp, seqNum, message);
        super.setStreamName (streamName);
    }

    public RemotePrintoutEvent
        (int nodeId, long timeStamp, int seqNum, String message, Color color,
         String streamName)
    {
        super (nodeId, timeStamp, seqNum, message, color);
        super.setStreamName (streamName);
    }

	public RemotePrintoutEvent ()
	{
    }
}
