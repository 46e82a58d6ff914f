package ti.chimera.esf;

/**
 * A timer that the {@link TimerManager} expires when the simulated clock reaches its timeout.
 * Timers are kept in the manager's table by identity, so two timers with the same ids are
 * still two timers.
 */
public class Timer {
    private int timerId;
    private int familyId;
    private long timeout;
    private long period;

    /**
     * @param timerId the id that stopTimerByTimerId matches
     * @param familyId the id of the group of timers that stopTimerByFamilyId matches
     * @param timeout the absolute tick at which the timer expires
     * @param period the ticks until it expires again after each expiry, 0 or less for once only
     */
    public Timer(int timerId, int familyId, long timeout, long period) {
        this.timerId = timerId;
        this.familyId = familyId;
        this.timeout = timeout;
        this.period = period;
    }

    public int getTimerId() {
        return timerId;
    }

    public int getFamilyId() {
        return familyId;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isExpired(long tick) {
        return timeout <= tick;
    }

    /**
     * Called by the timer manager, holding its locks, when the timer expires; it must not
     * block.  Subclasses say what an expiry does.
     */
    public void expireTimer() {
    }

    /**
     * Moves the timeout on by one period.
     * @return <code>true</code> if the timer is periodic and goes back into the table
     */
    public boolean resetTimer() {
        if (period <= 0) {
            return false;
        }
        timeout += period;
        return true;
    }
}
