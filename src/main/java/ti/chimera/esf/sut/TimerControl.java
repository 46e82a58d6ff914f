package ti.chimera.esf.sut;

/**
 * Implemented by connections that can supply target timing for timer-based events.
 */
public interface TimerControl
    {

    // returns true if this timer service controled interface should use the
    // local host computers clock.
    public boolean useLocalTimer();
    
    // send the system tick count of the the target device to help in timer
    // based event comprehension
    public void sendSystemTickCount(long value); 

    }
