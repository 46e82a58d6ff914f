package ti.chimera.esf.log;

/**
 * Common abstract superclass for the used constraint classes for event logging
 * purposes.
 * <p>
 * In inheritors, however, this class adds only limited functionality. In particular,
 * it provides an abstract getID method required for equality testing and hashcode generation
 * provided by this class. It also provides several LOG_COMMAND_xxx constands that are
 * used by the subclasses to issuing both event logging and event handler enabling/disabling
 * commands to target.
 * <p>
 */
public abstract class LogConstraint
{

    /**
     * Each code goes into bits 24 and up of a log command, with the Id in the lower bits. Each
     * enable code is one less than its disable code.
     */
    public static final int LOG_COMMAND_IID_ENABLE = 0x03;
    public static final int LOG_COMMAND_IID_DISABLE = 0x04;
    public static final int LOG_COMMAND_SEH_ENABLE = 0x05;
    public static final int LOG_COMMAND_SEH_DISABLE = 0x06;
    public static final int LOG_COMMAND_DEH_ENABLE = 0x07;
    public static final int LOG_COMMAND_DEH_DISABLE = 0x08;
    public static final int LOG_COMMAND_PRIM_ENABLE = 0x09;
    public static final int LOG_COMMAND_PRIM_DISABLE = 0x0a;

    /**
     * Checks to see if the specified log constraint is equal to this one
     *
     * @param logConstraint
     * @return <code>true</code> if they are the same
     */
    public boolean equals(Object logConstraint)
    {
        // Equality compares only the enable command, which is the kind plus the Id. So DEH 5 and
        // SEH 5 differ, and two instances with the same kind and Id are equal.
        return (logConstraint instanceof LogConstraint)
            && (getLogCommand(true) == ((LogConstraint) logConstraint).getLogCommand(true));
    }

    /**
     * @see Object#hashCode
     */
    public int hashCode()
    {
        // The long is truncated to int. This stays consistent with equals, because equal enable
        // commands always give equal hashes.
        return (int) getLogCommand(true);
    }

    /**
     * Gets the Id of this LogConstraint.
     *
     * @return the Id of this LogConstraint
     */
    public abstract long getId();

    /**
     * Gets the log command.
     *
     * @param logState determines whether to enable logging (<code>true</code>) or
     * disable logging (<code>false</code>)
     * @return the log command
     */
    public abstract long getLogCommand(boolean logState);

}
