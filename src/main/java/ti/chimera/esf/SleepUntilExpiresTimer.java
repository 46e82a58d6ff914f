package ti.chimera.esf;

/**
 * The timer that TimerManager.sleepUntil blocks its caller on until the tick is reached.
 */
public class SleepUntilExpiresTimer extends Timer {
    private boolean expired = false;

    public SleepUntilExpiresTimer(long expTick) {
        // -1 ids, so stopping a user timer by id never stops a sleeper
        super(-1, -1, expTick, 0);
    }

    public synchronized void expireTimer() {
        expired = true;
        notifyAll();
    }

    /**
     * Blocks until the timer has expired, also if it expired before this call.  An interrupt
     * does not end the wait; the thread's interrupt status is set again on return.
     */
    public synchronized void sleepUntilExpire() {
        boolean interrupted = false;
        while (!expired) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
