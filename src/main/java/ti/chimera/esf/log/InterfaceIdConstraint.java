package ti.chimera.esf.log;

/**
 * Encapsulates an interface id constraint for event logging and event handler enable/disable
 * purposes.
 *
 */
public class InterfaceIdConstraint extends EhConstraint
{

    public InterfaceIdConstraint(int ehId)
    {
        super(ehId);
    }

    /**
     * @see LogConstraint#getId
     */
    public long getId()
    {
        return getEhId();
    }

    /**
     * @see LogConstraint#getLogCommand
     */
    public long getLogCommand(boolean logState)
    {
        int logCmd = (logState ? LOG_COMMAND_IID_ENABLE : LOG_COMMAND_IID_DISABLE);
        // The command code sits above bit 24 and the Id is ORed in unmasked, so enabling interface
        // Id 2 gives 0x03000002.
        return ((long) logCmd << 24) | getId();
    }

    public String toString()
    {
        return new StringBuffer().append("IID ").append(getId()).toString();
    }

}
