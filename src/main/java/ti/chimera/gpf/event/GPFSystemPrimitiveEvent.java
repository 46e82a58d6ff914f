/*
 * A printout event with a darker orange background using the base source, destination and text
 * layout, built from received trace bytes, from name and text fields, or empty for readExternal.
 */
package ti.chimera.gpf.event;

import java.awt.Color;

public class GPFSystemPrimitiveEvent extends GPFPrintoutEvent {
	public GPFSystemPrimitiveEvent(int nodeId, long timeStamp, int seqNumber, byte[] traceMessage) {
		super(nodeId, timeStamp, seqNumber, traceMessage, Color.orange.darker());
	}

    /**
     * Builds an event from source name, destination name and text.
     */
    public GPFSystemPrimitiveEvent(String srcName, String dstName, String msg) {
        super(srcName, dstName, msg, Color.orange.darker());
    }

	public GPFSystemPrimitiveEvent() {}
}
