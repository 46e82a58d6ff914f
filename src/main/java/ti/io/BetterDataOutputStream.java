package ti.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream that also writes unsigned values.  Like its parent, it writes
 * big-endian (network order).
 */
public class BetterDataOutputStream extends DataOutputStream {

	public BetterDataOutputStream(OutputStream out) {
		super(out);
	}

	/** Write the low byte of <code>v</code>. */
	public void writeUByte(int v) throws IOException {
		writeByte(v);
	}

	/** Write the low two bytes of <code>v</code>. */
	public void writeUShort(int v) throws IOException {
		writeShort(v);
	}

	/** Write the low four bytes of <code>v</code>. */
	public void writeUInt(long v) throws IOException {
		writeInt((int) v);
	}

}
