package ti.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that also reads unsigned values.  Like its parent, it reads
 * big-endian (network order).
 */
public class BetterDataInputStream extends DataInputStream {

	public BetterDataInputStream(InputStream in) {
		super(in);
	}

	/** Read one byte, as a value 0..255. */
	public int readUByte() throws IOException {
		return readUnsignedByte();
	}

	/** Read two bytes, as a value 0..65535. */
	public int readUShort() throws IOException {
		return readUnsignedShort();
	}

	/** Read four bytes, as a value 0..2^32-1. */
	public long readUInt() throws IOException {
		return readInt() & 0xFFFFFFFFL;
	}

}
