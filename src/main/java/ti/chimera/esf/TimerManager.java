package ti.chimera.esf;

import java.util.Hashtable;
import java.util.Iterator;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.esf.sut.SUTConnection;
import ti.chimera.esf.sut.TimerControl;
import ti.chimera.registry.Node;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.NodeSubscriber;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.ConnectionManager;
import ti.exceptions.ProgrammingErrorException;

public class TimerManager {
    private static final String TIMER_NAME = "timer";
    private static final String TICK_TIME_TAG = "tickTime";
    private static final String TICK_ADVANCE_TAG = "tickAdvance";
    private static final String STARTUP_STATE_TAG = "startupState";
    private static final String PAUSED_TAG = "paused";
    private static final String UNPAUSED_TAG = "unpaused";
    private static final String TICK_SOURCE_TAG = "tickSource";
    private static final String LOCAL_TICK_SOURC_TAG = "local";
    private Main main;
    
    // the time expressed in tick counts
    private long tick;
    
    private TimerTable timerTable;
    
    // If we are in 'paused' state or not
    private volatile boolean paused;

    // How often to advance the tick (ms)
    private volatile int tickTime;
    
    // How many ticks to advance each tickTime.
    private int tickAdvance;

    private Registry registry = null;
    
    private ConnectionManager connectionMgr = null;
    /**
     * Creates the timer manager.
     * @param main the main application
     */
    public TimerManager(Main main) {
        tick = 0;
        
        this.timerTable = new TimerTable();
        this.main = main;
        this.registry = this.main.getRegistry();
        this.connectionMgr = (ConnectionManager)this.registry.getService("esf connection mgr");
        
        try {
            // Defaults to paused. The subscriber keeps the paused field in step with the node, and
            // pause() and unpause() work through this node.
            registry.link(
                    new PersistentNode(Boolean.TRUE, 
                            NodeContract.BOOLEAN_CONTRACT,
                            "Is the timer currently paused?"),
                            regPath(PAUSED_TAG)
            );
            registry.subscribeToValue(regPath(PAUSED_TAG), null, new NodeSubscriber() {
               public void publish(Node node, Object value) {
                   paused = ((Boolean) value).booleanValue();
               } 
            });

            // Default is 1000 ms per advance; each published value replaces tickTime.
            registry.link(
                    new PersistentNode(new Integer(1000), 
                            NodeContract.NUMBER_CONTRACT,
                            "How frequently should the tick be incremented, in ms"),
                            regPath("tick duration")
            );
            registry.subscribeToValue(regPath("tick duration"), null, new NodeSubscriber() {
                public void publish(Node node, Object value) {
                    tickTime = ((Number) value).intValue();
                } 
             });
            
            // Default is 1 tick per advance.
            registry.link(
                    new PersistentNode(new Integer(1), 
                            NodeContract.NUMBER_CONTRACT,
                            "How much to increment the tick by every <code>tick duration</code> ms."),
                            regPath("tick advance")
            );
            registry.subscribeToValue(regPath("tick advance"), null, new NodeSubscriber() {
                public void publish(Node node, Object value) {
                    tickAdvance = ((Number) value).intValue();
                } 
             });
        } catch (RegistryException e) {
            // Some major programming error happened if we get here
            throw new ProgrammingErrorException(e);
        }
        
        // Started last, so the thread only runs once the registry nodes are linked and the fields
        // have subscribers.
        new Ticker(this).start();
    }

    /**
     * Returns a new timer manager path to the given name
     * @param name the name to add to the path.
     */
    private static String regPath(String name) {
        // For example, regPath("paused") gives "/Preferences/ESF/Timer Manager/paused".
        return new StringBuffer().
        	append("/Preferences/ESF/Timer Manager/").
        	append(name).
        	toString();
    }
    
    /**
     * The tick incrementer thread.
     */
    private static class Ticker extends Thread {
        private boolean killed;
        private final TimerManager timerManager;
        
        /**
         * Creates a new ticker.
         * @param timerManager the timer manager it's associated with
         */
        public Ticker(TimerManager timerManager) {
            super("Ticker_Thread");
            this.timerManager = timerManager;
            this.killed = false;
        }
        
        /**
         * Executed to increment the tick whenever it can.  If the system is paused,
         * this method does not advance the tick.  If not paused, we advance the tick
         * every 'tickTime' ms, and advance the tick by 'tickAdvance' every time.
         */
        public void run() {
            while (!this.killed) {
                // snapshot the current tick
                long lastTick = this.timerManager.tick;
                
                // snapshot the present time
                long lastTime = System.currentTimeMillis();
                
                // how much time to wait until we can increment
                long sleepTime = this.timerManager.tickTime;
                
                // Sleeps until a full tickTime has really elapsed. An early wake from an interrupt
                // just sleeps for the remainder. For example, with 1000 ms and a wake after 400
                // ms, it sleeps 600 ms more; a wake after 1003 ms gives -3 and ends the wait. If
                // tickTime is zero or less, the wait is skipped and the tick is advanced with no
                // delay, unless paused: then the wait goes on, a millisecond at a time.
                while (sleepTime > 0 || this.timerManager.paused) {
                    try {
                        Thread.sleep(Math.max(sleepTime, 1));
                    }
                    catch (InterruptedException exc) {  /* IGNORED */ }
                    
                    // snapshot the time to find out how much time passed.
                    long now = System.currentTimeMillis();
                    
                    // subtract the time elapsed since the last snapshot.
                    sleepTime -= now - lastTime;
                    
                    // the last time is the most recent now.
                    lastTime = now;
                    
                    // If we're paused, the below assignment will cause
                    // 'sleepTime' to be set > 0, keeping us in this loop.
                    if (this.timerManager.paused) {
                        // While paused, the wait restarts at the full tickTime on every wake.
                        // After unpausing, up to one more full tickTime passes before the next
                        // advance.
                        sleepTime = this.timerManager.tickTime;
                    }
                }
                
                // Reads tickAdvance at the moment of advancing, so changes in the registry take
                // effect on the next tick.
                this.timerManager.incrementTime(this.timerManager.tickAdvance);
            }
        }
    }
    
    /**
     * Sets the amount of time to elapse before the tick will
     * be incremented, if running.
     * @param tickTime The tickTime to set.
     */
    public void setTickTime(int tickTime) {
        // Sets only the field, not the registry node, so the next value published for "tick
        // duration" replaces it.
        this.tickTime = tickTime;
    }
    /**
     * Returns the tick time.
     * @return the tick time
     */
    public int getTickTime() {
        return this.tickTime;
    }
    
    /**
     * Sets how much the tick will elapse when the tick is
     * incremented, if running.
     * @param tickAdvance tick advance in ticks
     */
    public void setTickAdvance(int tickAdvance) {
        // Sets only the field; the next value published for "tick advance" replaces it.
        this.tickAdvance = tickAdvance;
    }
    /**
     * Returns the tick advance.
     * @return the tick advance
     */
    public int getTickAdvance() {
        return this.tickAdvance;
    }
    
    /**
     * Pause the ticker by setting an internal flag which will
     * prevent the ticker from running, but not killing it.
     */
    public void pause() {
        try {
            // Goes through the registry so that the subscriber sets the flag. The ticker sees it
            // on its next wake.
            this.registry.resolve(regPath(PAUSED_TAG)).setValue(Boolean.TRUE);
        } catch (RegistryException e) {
            throw new ProgrammingErrorException(e);
        }
    }

    /**
     * Resumes the ticker's incrementing of the timer.
     */
    public void unpause() {
        try {
            this.registry.resolve(regPath(PAUSED_TAG)).setValue(Boolean.FALSE);
        } catch (RegistryException e) {
            throw new ProgrammingErrorException(e);
        }
    }
    
    /**
     * Sets the time, and expires any appropriate timers thereafter.
     * @param tick the new time
     */
    public synchronized void setTime(long tick) {
        // Expressed as a delta so expiry and connection updates run the same way as a normal
        // advance. A target earlier than the current tick gives a negative increment.
        incrementTime(tick - this.tick);
    }
    
    /**
     * Advances the time by the given increment to time.
     * @param incr increment in ticks
     * @return <code>true</code> if at least one timer expires
     * as a result
     */
    public synchronized boolean incrementTime(long incr) {
        boolean retVal = false;
        
        this.tick += incr;

        // The connection service may not exist when the manager is built, so it is looked up again
        // on each tick until it is found.
        if (this.connectionMgr == null) this.connectionMgr = (ConnectionManager)this.registry.getService("esf connection mgr");
        if (this.connectionMgr != null) {
            for (Iterator itr = this.connectionMgr.getConnections(); itr.hasNext(); ) {
                SUTConnection sut = (SUTConnection)itr.next();
                if(sut instanceof TimerControl) {
                    // Only connections that use the local timer are sent the new absolute tick.
                    if(((TimerControl)sut).useLocalTimer()==true)
                        ((TimerControl)sut).sendSystemTickCount(this.tick);
                }
            }
        }

        // test to see if any timers expired, and if so, remove them.
        Timer[] timers = null;
        // Lock order is this manager, then the table. incrementTime already holds the first lock,
        // so the addTimer call below re-enters it.
        synchronized(this.timerTable) {
            // The expired set is snapshotted before any re-adds. A timer that resets and is
            // re-added is not expired again in this call, even if its new timeout has already
            // passed.
            timers = this.timerTable.getExpiredTimers(tick);
            for (int j = 0; j < timers.length; j++) {
                retVal = true;
                timers[j].expireTimer();
                // It must leave both lists before being re-added, or it would appear twice.
                this.timerTable.remove(timers[j]);
                
                if (timers[j].resetTimer()) {
                    addTimer(timers[j]);
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * Performs a quick-time fast forward to the next Timer
     * for efficient testing.
     */
    public void fastFwd() {
        long oldTick = this.tick;

        // Steps one tick at a time until some timer expires or the table is empty. A timer 5000
        // ticks ahead takes 5000 calls to incrementTime.
        while (this.timerTable.getTimerCount() > 0) {
            // move to the next timer.
            if (incrementTime(1)) {
                break;
            }
        }
        
        this.main.debug(1, "timer:    fastFwd, tick = " + oldTick + ", " + this.tick);
    }
    
    /**
     * Adds a timer to the list.
     * @param timer the timer to add
     */
    public synchronized void addTimer(Timer timer) {
        this.timerTable.add(timer);
    }
    
    /**
     * Sleeps until the indicated time, placing an expiring
     * Timer into the list.
     * @param expTick the time to wake up at.
     */
    public void sleepUntil(long expTick) {
        // The timer is in the table before the caller blocks, so a tick advance can expire it.
        SleepUntilExpiresTimer timer = new SleepUntilExpiresTimer(expTick); 
        addTimer(timer);
        timer.sleepUntilExpire();
    }
    
    /**
     * Sleeps for the indicated number of ticks, placing an expiring
     * Timer into the list.
     * @param ticks the number of ticks to sleep for.  
     */
    public void sleepFor(long ticks) {
        // Relative to the tick read now; an advance between this read and the add shifts nothing,
        // because the target is absolute.
        sleepUntil(this.tick + ticks);
    }
    
    /**
     * Returns the time in ticks.
     * @return the time in ticks.
     */
    public long getTime() {
        return this.tick;
    }
    
    /**
     * Stops a timer with the given timerId.
     * @param timerId the timer Id to match.
     * @return the stopped timer, or <code>null</code> if none
     */
    public Timer stopTimerByTimerId(int timerId) {
        synchronized(this.timerTable) {
            Timer[] timers = this.timerTable.getTimersByTimerId(timerId);
            // Only the first match is removed, which is the one with the earliest timeout for that
            // Id.
            if (timers.length >= 1) {
                this.main.debug(1,"timer:    stopping timer " + timerId);
                this.timerTable.remove(timers[0]);
                return timers[0];
            }
            else {
                this.main.warning("TimerManager", "cannot stop timer " + timerId + ": no such timer");
                return null;
            }
        }
    }
    
    /**
     * Stops a timer with the given familyId.
     * @param familyId the family Id to match.
     * @return the stopped timer, or <code>null</code> if none
     */
    public Timer stopTimerByFamilyId(int familyId) {
        synchronized(this.timerTable) {
            Timer[] timers = this.timerTable.getTimersByFamilyId(familyId);
            // Only the first node of the run is removed; any others with this family Id stay in
            // the table.
            if (timers.length >= 1) {
                this.main.debug(1,"timer:    stopping timer " + familyId);
                this.timerTable.remove(timers[0]);
                return timers[0];
            }
            else {
                this.main.warning("TimerManager", "cannot stop timer by family " + familyId + ": no such timer");
                return null;
            }
        }
    }

    /**
     * This class implements a timer table that can be looked up 
     * by timer id or by timeout.
     */
    private class TimerTable {
        /**
         * This class is a Node to place in the broken linked lists
         * which lookup timers.
         */
        private class TimerNode {
            Timer timer;
            TimerNode nextByTimerId;
            TimerNode prevByTimerId;
            TimerNode nextByTimeout;
            TimerNode prevByTimeout;
        }
        
        // cache the nodes so that both the node, the 'table' and the broken linked lists
        // do not need to be kept in sync.
        private Hashtable timerToNodeTable;

        // The beginning of the broken linked list providing the timer Id lookup.
        // Note this list has timerId links in order of timer Id and timeout of that
        // timer Id as absolute time, ascending.
        private TimerNode firstByTimerId;
        
        // The beginning of the broken linked list providing the timeout lookup.
        // Note this list has links in order of timeout as absolute time,
        // ascending, and then timer Id ascending.
        private TimerNode firstByTimeout;

        private int timerCount;
        
        TimerTable() {
            this.timerToNodeTable = new Hashtable();
            // Both lists start as a single empty node whose timer is null, which stays at the tail
            // as an end marker. Every walk stops at a null timer, and every real node always has a
            // non-null next link.
            this.firstByTimerId = new TimerNode();
            this.firstByTimeout = new TimerNode();
            this.timerCount = 0;
        }
        
        /**
         * Matches are adjacent because the list is sorted by timer Id, and they come back in
         * ascending timeout order.
         */
        synchronized Timer[] getTimersByTimerId(int timerId) {
            for (
                    TimerNode first = this.firstByTimerId; 
                    first.timer != null; 
                    first = first.nextByTimerId) 
            {
                if (first.timer.getTimerId() == timerId) {
                    int count = 0;
                    
                    TimerNode cursor;
                    for (
                            cursor = first; 
                            cursor.timer != null && cursor.timer.getTimerId() == timerId; 
                            cursor = cursor.nextByTimerId) 
                    {
                        count++;
                    }
                    
                    Timer[] timers = new Timer[count];
                    
                    int i = 0;
                    for (
                            cursor = first; 
                            cursor.timer != null && cursor.timer.getTimerId() == timerId; 
                            cursor = cursor.nextByTimerId) 
                    {
                        timers[i++] = cursor.timer;
                    }
                    
                    return timers;
                }
            }
            
            return new Timer[0];
        }

        /**
         * Walks the timer-Id order and returns only the consecutive run of nodes that share this
         * family Id, starting at the first match.
         */
        synchronized Timer[] getTimersByFamilyId(int familyId) {
            for (
                    TimerNode first = this.firstByTimerId; 
                    first.timer != null; 
                    first = first.nextByTimerId) 
            {
                if (first.timer.getFamilyId() == familyId) {
                    int count = 0;
                    
                    TimerNode cursor;
                    for (
                            cursor = first; 
                            cursor.timer != null && cursor.timer.getFamilyId() == familyId; 
                            cursor = cursor.nextByTimerId) 
                    {
                        count++;
                    }
                    
                    Timer[] timers = new Timer[count];
                    
                    int i = 0;
                    for (
                            cursor = first; 
                            cursor.timer != null && cursor.timer.getFamilyId() == familyId; 
                            cursor = cursor.nextByTimerId) 
                    {
                        timers[i++] = cursor.timer;
                    }
                    
                    return timers;
                }
            }
            
            return new Timer[0];
        }


        
        /**
         * Relies on the timeout order, so the expired timers are a prefix of the list. The walk
         * stops at the first unexpired one, counts on the first pass and fills the array on the
         * second.
         */
        synchronized Timer[] getExpiredTimers(long tick) {
            TimerNode node;

            // search for how many are expired
            int count = 0;
            for (
                    node = this.firstByTimeout;
                    node.timer != null && node.timer.isExpired(tick);
                    node = node.nextByTimeout
            )
            {
                count++;
            }
            
            // construct the result set to return.
            Timer[] timers = new Timer[count];
            
            // fill in the result set
            int i = 0;
            for (
                    node = this.firstByTimeout;
                    node.timer != null && node.timer.isExpired(tick);
                    node = node.nextByTimeout
            )
            {
                timers[i++] = node.timer;
            }
            
            return timers;
        }

        /**
         * Keeps both lists sorted. A new timer goes after existing ones with an equal key, so
         * timers with the same timer Id and timeout stay in the order they were added.
         */
        synchronized void add(Timer timer) {
            this.timerCount++;
            TimerNode node = new TimerNode();
            node.timer = timer;
            this.timerToNodeTable.put(timer, node);
            
            // search for where this belongs in the order-by-timerId list
            TimerNode successor;
            // Skips entries with a smaller timer Id, or the same Id and a timeout that is not
            // later. For example, with (Id 2, t 50) and (Id 2, t 80) present, a new (Id 2, t 80)
            // lands before the end marker or the next Id.
            for (
                    successor = this.firstByTimerId;
                    successor.timer != null && 
                        successor.timer.getTimerId() <= timer.getTimerId() &&  
                        (
            	                successor.timer.getTimerId() != timer.getTimerId() ||
            	                successor.timer.getTimeout() <= timer.getTimeout()
                        );
                    successor = successor.nextByTimerId
            )
            {
                // no op
            }
            
            // insert just before successor.
            node.nextByTimerId = successor;
            // The successor may be the end marker, so the new node can become the last real node
            // as well as the first.
            node.prevByTimerId = successor.prevByTimerId;
            
            // rejoin the broken link
            successor.prevByTimerId = node;
            if (node.prevByTimerId != null) {
                node.prevByTimerId.nextByTimerId = node;
            }
            
            // if this node now is first, set this.firstByTimerId
            if (successor == this.firstByTimerId) {
                this.firstByTimerId = node;
            }
            
            // search for where this belongs in the order-by-timeout list
            TimerNode successorByTimeout;
            // Same rule on the other list: ordered by timeout, then timer Id, with later-added
            // entries placed after equal ones.
            for (
                    successorByTimeout = this.firstByTimeout;
                    successorByTimeout.timer != null && 
                        successorByTimeout.timer.getTimeout() <= timer.getTimeout() &&  
                        (
            	                successorByTimeout.timer.getTimeout() != timer.getTimeout() ||
            	                successorByTimeout.timer.getTimerId() <= timer.getTimerId()
                        );
                    successorByTimeout = successorByTimeout.nextByTimeout
            )
            {
                // no op
            }
            
            // insert just before successorByTimeout.
            node.nextByTimeout = successorByTimeout;
            node.prevByTimeout = successorByTimeout.prevByTimeout;
            
            // rejoin the broken link
            successorByTimeout.prevByTimeout = node;
            if (node.prevByTimeout != null) {
                node.prevByTimeout.nextByTimeout = node;
            }
            
            // if this node now is first, set this.firstByTimeout
            if (successorByTimeout == this.firstByTimeout) {
                this.firstByTimeout = node;
            }
        }
        
        synchronized void remove(Timer timer) {
            // The lookup is keyed by the timer object itself. The count is only lowered when a
            // node was found.
            TimerNode node = (TimerNode)this.timerToNodeTable.get(timer);
            if (node != null) {
                this.timerCount--;
                // remove by timer Id
                if (node.nextByTimerId != null) {
                    node.nextByTimerId.prevByTimerId = node.prevByTimerId;
                }
                if (node.prevByTimerId != null) {
                    node.prevByTimerId.nextByTimerId = node.nextByTimerId;
                }
                if (node == this.firstByTimerId) {
                    this.firstByTimerId = node.nextByTimerId;
                }
                
                // remove by timeout
                if (node.nextByTimeout != null) {
                    node.nextByTimeout.prevByTimeout = node.prevByTimeout;
                }
                if (node.prevByTimeout != null) {
                    node.prevByTimeout.nextByTimeout = node.nextByTimeout;
                }
                // If the removed node was first, the head moves to its successor, which may be the
                // end marker when the table empties.
                if (node == this.firstByTimeout) {
                    this.firstByTimeout = node.nextByTimeout;
                }
            }
            else {
                main.error("TimerManager", "Internal error: cannot remove timer " + timer.getTimerId() + ": no such timer");
            }
            this.timerToNodeTable.remove(timer);
        }
        
        synchronized int getTimerCount() {
            return this.timerCount;
        }
    }
}
