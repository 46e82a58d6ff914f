package ti.chimera.esf.log;

import ti.exceptions.ProgrammingErrorException;

/**
 * Encapsulates a primitive constraint for event logging and event handler enable/disable purposes.
 * <p>
 * The hashcode for this object is the 24-bit primitive Id. That is, if you take the hashcodes of
 * two different PrimitiveConstraint objects, and the hashcodes are equal when ANDed with 0x00ffffff,
 * then you are looking at the same primitive.
 * <p>
 * The LOG_COMMAND_PRIM_ENABLE or LOG_COMMAND_PRIM_DISABLE commands are formatted as follows:
 * <code>
 * <table summary="">
 * <tr>
 * <td>Command Code Byte <em>(byte)</em>:</td>
 * <td>LOG_COMMAND_PRIM_ENABLE or LOG_COMMAND_PRIM_DISABLE (<tt>0x09</tt> or <tt>0x0a</tt>)
 * </td>
 * </tr>
 * <tr>
 * <td>24 Bit Primitive Id <em>(unsigned long)</em>:</td>
 * <td>The primitive's ID (only the first 24 bits are used)</td>
 * </tr>
 * <tr>
 * <td align="right"><tt><em>(long)</em></tt></td>
 * <td>i.e., <tt>0x09000000 | &lt;PrimId&gt;</tt> or
 * <tt>0x0a000000 | &lt;PrimId&gt;</tt></td>
 * </tr>
 * </table>
 * </code>
 *
 */
public class PrimitiveConstraint extends LogConstraint
{

    private long primId;

    /**
     * Constructs this object for the specified pimitive throwing an NoSuchFieldException if the
     * field "PRIM_ID" does not exist on the primClass.
     *
     * @param primClass the class of the primitive
     * @throw NoSuchFieldException if the field "PRIM_ID" does not exist on the specified primClass
     */
    public PrimitiveConstraint(Class primClass) throws NoSuchFieldException
    {
        super();
        try
        {
            // Reads the static PRIM_ID field through reflection. An access failure is rethrown as
            // ProgrammingErrorException. The value is not range-checked here, unlike in the long
            // constructor.
            primId = primClass.getField("PRIM_ID").getLong(null);
        }
        catch (IllegalAccessException e)
        {
            throw new ProgrammingErrorException(e);
        }
    }

    /**
     * Constructs this object with the specified primId.
     *
     * @param primId the primitive Id
     * @throw IllegalArgumentException if primId is negative
     */
    public PrimitiveConstraint(long primId)
    {
        super();
        // Negative Ids are rejected before anything is stored.
        if (primId < 0)
        {
            throw new IllegalArgumentException(new StringBuffer()
                .append("Invalid primitive Id : ").append(primId).toString());
        }
        this.primId = primId;
    }

    /**
     * @see LogConstraint#getId
     */
    public long getId()
    {
        return primId;
    }

    /**
     * @see LogConstraint#getLogCommand
     */
    public long getLogCommand(boolean logState)
    {
        int logCmd = (logState ? LOG_COMMAND_PRIM_ENABLE : LOG_COMMAND_PRIM_DISABLE);
        // Only the low 24 bits of the Id are kept. Ids that differ only above bit 23 therefore
        // give the same command and compare equal. For example, enabling 0x1000005 gives
        // 0x09000005.
        return ((long) logCmd << 24) | (getId() & 0xffffff);
    }

    public String toString()
    {
        return new StringBuffer().append("PID  ").append(getId()).toString();
    }

}
