package ti.chimera.esf.log;

/**
 * Encapsulates a destination event handler constraint for event logging and 
 * event handler enable/disable purposes.
 *
 */
public class DestinationEhConstraint extends EhConstraint
{

    public DestinationEhConstraint(int ehId)
    {
        super(ehId);
    }

    /**
     * @see LogConstraint#getId
     */
    public long getId()
    {
        return super.getEhId();
    }

    /**
     * @see LogConstraint#getLogCommand
     */
    public long getLogCommand(boolean logState)
    {
        int logCmd = (logState ? LOG_COMMAND_DEH_ENABLE : LOG_COMMAND_DEH_DISABLE);
        // The command code sits above bit 24 and the handler Id is ORed in unmasked, so enabling
        // Id 5 gives 0x07000005.
        return ((long) logCmd << 24) | getId();
    }

    public String toString()
    {
        return new StringBuffer().append("DEH ").append(getId()).toString();
    }

}
