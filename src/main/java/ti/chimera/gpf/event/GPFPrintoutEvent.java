/*
 * Base for events carrying a raw trace whose first 4 bytes name the source, next 4 the destination
 * and the rest hold text, from which message and stream name are derived. The trace comes from
 * received bytes or from name and text packed into that layout, and is serialized after the base
 * fields as a 16-bit length plus bytes.
 */
package ti.chimera.gpf.event;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ti.chimera.esf.event.PrintoutEvent;

public abstract class GPFPrintoutEvent extends PrintoutEvent {
	protected byte[] trace;

	protected GPFPrintoutEvent(int nodeId, long timeStamp, int seqNumber, byte[] traceMessage, Color bgColor) {
		super(nodeId, timeStamp, seqNumber, "", bgColor);
		trace = traceMessage;
        // The base message and stream name stay empty; getMessage and getStreamName compute both
        // from trace.
        setStreamName("");
	}

    /**
     * Builds an event from source name, destination name and text.
     */
    protected GPFPrintoutEvent(String srcName, String dstName, String text, Color bgColor) {
        this(-1, -1L, -1, fieldsToRaw(srcName, dstName, text), bgColor);
    }

    private static byte[] fieldsToRaw(String srcName, String dstName, String text) {
        // Sized from the text's character count; str2bytes cuts or pads the encoded text to
        // exactly that many bytes.
        byte[] raw = new byte[8+text.length()];
        str2bytes(raw, 0, 4, srcName);
        str2bytes(raw, 4, 4, dstName);
        str2bytes(raw, 8, text.length(), text);

        return raw;
    }

	/**
	 * Leaves trace null until readExternal fills it.
	 */
	protected GPFPrintoutEvent() {}

    public byte[] getRaw() {
        return trace;
    }

	public void readExternal(DataInput in) throws IOException {
		super.readExternal(in);
		// The length travels in 16 bits and reads back unsigned, up to 65535 bytes. The order must
		// match writeExternal.
		trace = new byte[in.readUnsignedShort()];
		in.readFully(trace);
	}
	
	public void writeExternal(DataOutput out) throws IOException {
		super.writeExternal(out);
		out.writeShort(trace.length);
		out.write(trace);
	}
	
	public String getMessage() {
		return bytes2str(trace, 8, trace.length-8);
	}

    /**
     * Get the message stream name.
     * @return String  name of message stream, source name "->" destination name
     */
    public String getStreamName() {
        return bytes2str(trace, 0, 4)+"->"+bytes2str(trace, 4, 4);
    }

    protected static String bytes2str(byte[] data, int start, int len) {
        try {
            return new String(data, start, len, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            return "<err>";
        }
    }

    /**
     * Byte value of a space, used to pad short names.
     */
    private static final byte PAD = " ".getBytes()[0];

    /**
     * Fills exactly len bytes at start: "PCO" into 4 bytes gives P, C, O and a space; "ABCDEF"
     * gives ABCD.
     */
    protected static void str2bytes(byte[] data, int start, int len, String s) {
        byte[] sRaw = s.getBytes();

        int min = sRaw.length > len ? len : sRaw.length;
        int i;
        for(i=0; i<min; i++) {
            data[i+start] = sRaw[i];
        }
        while(i<len) {
            data[i+start] = PAD;
            i++;
        }
    }

}
