/*
 * Unwraps a stream of chunks, each a two-byte big-endian length followed by that many data bytes,
 * returning data one byte at a time and skipping zero-length chunks.
 */
package ti.chimera.gpf;

import java.io.IOException;
import java.io.InputStream;

// reads length-prefixed chunks (no buffering is done)

public class TSTSocketInputStream extends InputStream {
    private int len = 0;
    private InputStream is;

    public TSTSocketInputStream(InputStream is) {
        this.is = is;
    }

    public int read() throws IOException {
        while(len == 0) {
            int v1 = is.read();
            int v0 = is.read();
            if (v0 == -1) {
                return -1;
            }
            len = ((v1 & 0xff) << 8) | (v0 & 0xff);
        }
        len--;
        return is.read();
    }

}
