/*
 * Common contract for recorded events: each has a source node id, a time stamp and a sequence
 * number, a text dump, and binary read and write methods.
 */
package ti.chimera.esf.event;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Event 
{
	int NODE_ID_LOCAL   = -1;
	String NODE_NAME_LOCAL   = "local";

    int NODE_ID_DEFAULT = -2;
	String NODE_NAME_DEFAULT = "default";

	int getSourceNodeId();

	long getTimeStamp();


	int getSequenceNumber();

	String stringify();


    void readExternal(DataInput in)
        throws IOException;
    void writeExternal(DataOutput out)
        throws IOException;
}
