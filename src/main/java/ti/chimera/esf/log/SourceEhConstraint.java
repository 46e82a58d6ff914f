package ti.chimera.esf.log;

/**
 * Encapsulates a source event handler constraint for event logging and 
 * event handler enable/disable purposes.
 *
 */
public class SourceEhConstraint extends EhConstraint
{

    public SourceEhConstraint(int ehId)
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
        int logCmd = (logState ? LOG_COMMAND_SEH_ENABLE : LOG_COMMAND_SEH_DISABLE);
        // The command code sits above bit 24 and the Id is ORed in unmasked, so enabling Id 5
        // gives 0x05000005.
        return ((long) logCmd << 24) | getId();
    }

    public String toString()
    {
        return new StringBuffer().append("SEH ").append(getId()).toString();
    }

}
