package ti.chimera.gpf.event;

import java.awt.Color;

/**
 * Same raw layout as GPFPrintoutEvent. The name constructor sets the node, time and sequence to
 * -1.
 */
public class GPFTraceEvent extends GPFPrintoutEvent {
    public GPFTraceEvent(int nodeId, long timeStamp, int seqNumber, byte[] traceMessage) {
        super(nodeId, timeStamp, seqNumber, traceMessage, Color.blue);
    }

    /**
     * Builds an event from source name, destination name and text.
     */
    public GPFTraceEvent(String srcName, String dstName, String msg) {
        super(srcName, dstName, msg, Color.blue);
    }

    public GPFTraceEvent() {}
}
