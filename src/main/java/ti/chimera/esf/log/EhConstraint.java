package ti.chimera.esf.log;

/**
 * Encapsulates an event handler constraint for event logging and enable/disable purposes.
 *
 */
public abstract class EhConstraint extends LogConstraint
{

    private int ehId;

    public EhConstraint(int ehId)
    {
        // Negative Ids are rejected, so the Id ORed into a log command cannot set the upper bits
        // through sign extension.
        if (ehId < 0)
        {
            throw new IllegalArgumentException(new StringBuffer()
                .append("Invalid event handler Id : ").append(ehId).toString());
        }
        this.ehId = ehId;
    }

    /**
     * Gets the event handler Id.
     *
     * @return the event handler Id
     */
    public long getEhId()
    {
        return ehId;
    }

}
