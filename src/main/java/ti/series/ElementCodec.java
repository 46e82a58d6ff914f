/*
 * Contract for writing one element value to a DataOutput and reading one back given a length.
 */
package ti.series;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class ElementCodec {
    public abstract void encode(DataOutput dos, Object val) throws IOException;

    public abstract Object decode(DataInput dis, int len) throws IOException;
}
