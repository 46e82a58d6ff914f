/*
 * Wraps each write in a chunk with a two-byte big-endian length prefix, the form
 * TSTSocketInputStream reads; a single-byte write becomes the three bytes 0, 1, b.
 */
package ti.chimera.gpf;

import java.io.IOException;
import java.io.OutputStream;

// writes length-prefixed chunks (no buffering is done)

public class TSTSocketOutputStream extends OutputStream {
    private OutputStream os;

    public TSTSocketOutputStream(OutputStream os) {
        this.os = os;
    }

    public void write(int b) throws IOException {
        os.write(0);
        os.write(1);
        os.write(b);
    }

    public void write(byte[] b, int offset, int len) throws IOException {
        os.write((len >> 8) & 0xff);
        os.write(len & 0xff);
        os.write(b, offset, len);
    }
}
