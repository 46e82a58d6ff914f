package ti.chimera.gpf.event;

import java.awt.Color;

public class GPFPrimitiveEvent extends GPFPrintoutEvent {
	public GPFPrimitiveEvent(int nodeId, long timeStamp, int seqNumber, byte[] traceMessage) {
		super(nodeId, timeStamp, seqNumber, traceMessage, Color.green.brighter());
	}

    /**
     * Builds an event from source name, destination name, opcode and body data.
     */
    public GPFPrimitiveEvent(String srcName, String dstName, long opc, byte[] data) {
        // The node id, time stamp and sequence number are set to -1.
        super(-1, -1L, -1, fieldsToRaw(srcName, dstName, opc, data), Color.green.brighter());
    }

    /**
     * Layout: bytes 0-3 source, 4-7 "PCO", 8-11 destination, 12-15 the low 32 bits of opc
     * little-endian, then data.
     */
    private static byte[] fieldsToRaw(String srcName, String dstName, long opc, byte[] data) {
        byte[] raw = new byte[16+data.length];

        str2bytes(raw, 0, 4, srcName);
        str2bytes(raw, 4, 4, "PCO");
        str2bytes(raw, 8, 4, dstName);
        raw[12] = (byte) opc;
        raw[13] = (byte) (opc >> 8);
        raw[14] = (byte) (opc >> 16);
        raw[15] = (byte) (opc >> 24);
        System.arraycopy(data, 0, raw, 16, data.length);

        return raw;
    }

	public GPFPrimitiveEvent() {}

    /**
     * Convert internal data (raw) to displayable text
     * @return String
     */
	public String getMessage() {
        // Rebuilds the little-endian opcode: bytes 12-15 of 0x34 0x12 0x00 0x00 give 0x1234 and
        // the listing "0 0 12 34".
        int opc = ((trace[15] & 0xff) << 24) | ((trace[14] & 0xff) << 16) | ((trace[13] & 0xff) << 8) | (trace[12] & 0xff);
        String s = "0x"+Integer.toHexString(opc);

        s = s + " " + Integer.toHexString(trace[15] & 0xff);
        s = s + " " + Integer.toHexString(trace[14] & 0xff);
        s = s + " " + Integer.toHexString(trace[13] & 0xff);
        s = s + " " + Integer.toHexString(trace[12] & 0xff);

		return "unknown message id: "+s;
	}

    /**
     * Get the message stream name.
     * @return String  name of message stream, source name "->" destination name
     */
    public String getStreamName() {
        // Bytes 4-7 are skipped; the destination sits at 8-11, unlike the base layout.
        return bytes2str(trace, 0, 4)+"->"+bytes2str(trace, 8, 4);
    }
}
