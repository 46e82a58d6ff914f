/*
 * Builds, decodes and copies a log control request whose body is an array of 32-bit commands. The
 * stream constructor sizes the array from the header's body length, serialize writes each command
 * back as four bytes, and writeExternal and readExternal keep a separate form with an explicit
 * count and eight bytes per command. Commands are cloned when given or copied, so instances do not
 * share arrays with callers.
 */
package ti.th.prim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ti.chimera.esf.PrimitiveSupport;
import ti.th.prim.puf.PrimHdr;

/**
 *  Asks the target to change what it logs. The body is one 32-bit word per log control command,
 *  so the number of commands is the body length divided by 4.
 */

public final class LOG_LOG_CONTROL_REQ extends PrimHdr implements Primitive {

    private static final int IF_NUM = 16;
    private static final int DIR = 0;
    private static final int PRIM_NUM = 1;

    /**
     * With IF_NUM 16, DIR 0 and PRIM_NUM 1 the id is 0xa0000000 | 0x2000 | 1 = 0xa0002001.
     */
    public static final long PRIM_ID = 0xa0000000L | (IF_NUM << 9) | (DIR << 8) | PRIM_NUM;


    public LOG_LOG_CONTROL_REQ(PrimitiveSupport.PrimitiveStream stream) {
        super(stream);
        // Integer division drops trailing bytes that do not fill a word: a 10-byte body gives 2
        // commands and leaves 2 bytes unread.
        commands = new long[getLength() / 4];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = stream.getU4();
        }
    }


    /**
     * @param ehNum the event handler sending the request
     */
    public LOG_LOG_CONTROL_REQ(int ehNum, long[] commands) {
        // Four body bytes per command, so 3 commands give a body length of 12.
        super(IF_NUM, DIR, PRIM_NUM, commands.length * 4, ehNum);
        this.commands = (long[]) commands.clone();
    }


    public LOG_LOG_CONTROL_REQ(LOG_LOG_CONTROL_REQ obj) {
        super(obj);
        commands = (long[]) obj.commands.clone();
    }


    public LOG_LOG_CONTROL_REQ() {}


    public PrimitiveSupport.PrimitiveStream serialize(PrimitiveSupport.PrimitiveStream stream) {
        super.serialize(stream);
        // Each command goes out through putU4, so it is taken as an unsigned 32-bit value held in
        // a long.
        for (int i = 0; i < commands.length; i++) stream.putU4(commands[i]);
        return stream;
    }


    public void writeExternal(DataOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(commands.length);
        for (int i = 0; i < commands.length; i++) {
            // The external form keeps the full 64-bit long, unlike the 4-byte serialize form;
            // readExternal reads the count and then the longs in the same order.
            out.writeLong(commands[i]);
        }
    }


    public void readExternal(DataInput in) throws IOException {
        super.readExternal(in);
        commands = new long[in.readInt()];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = in.readLong();
        }
    }


    public String toString() { return "LOG_LOG_CONTROL_REQ[" + getPrimId() + "]"; }


    public ti.chimera.esf.event.Primitive copy() { return new LOG_LOG_CONTROL_REQ(this); }


    public String getSignature() {
        // The array length is part of the signature, followed by J, the JVM type letter for long.
        return getPrimId() + super.getSignature() + "[" + commands.length + "J(commands);";
    }


    public String stringify() { return "{\n" + _stringifyRec(1) + "};\n"; }


    public String _stringifyRec(int ind) {
        String indent = "";
        for (int i = 0; i < ind; i++) indent += "  ";
        String result = super._stringifyRec(ind) + indent + "commands = [\n";
        for (int i = 0; i < commands.length; i++) {
            // Commands are shown in hex, so 255 prints as 0xff.
            result += indent + "  0x" + Long.toHexString(commands[i]) + "\n";
        }
        return result + indent + "];\n";
    }


    private long[] commands;
}
