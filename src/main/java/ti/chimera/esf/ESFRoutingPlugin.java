/*
 * Constructing the plug-in registers a routing service with the main registry and installs a
 * node-naming hook on PrimHdr. The service handles each sent event under one lock: it numbers the
 * event, records it in an EventSeries, then offers it to every other live context. Each context
 * filters the event by its mode and constraint. It hands the event straight to threads blocked in
 * sendAndWaitForEvent, and queues it with its number for a daemon thread that runs the registered
 * handlers. Context, handler and wait lists are copied on write and swapped through volatile
 * fields, so readers walk a stable snapshot without locking.
 */
package ti.chimera.esf;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import ti.chimera.Main;
import ti.chimera.esf.event.Event;
import ti.chimera.esf.event.EventSeries;
import ti.chimera.esf.event.Primitive;
import ti.chimera.esf.sut.SUTConnection;
import ti.chimera.service.ConnectionManager;
import ti.chimera.service.RoutingService;
import ti.exceptions.InvalidConnectionStateException;
import ti.exceptions.ProgrammingErrorException;
import ti.series.Series;
import ti.series.SeriesException;
import ti.th.prim.PrimitiveNames;
import ti.th.prim.puf.PrimHdr;

/**
 * The ESF plug-in: registers the "esf routing" service, and tells the primitives how to name
 * the nodes they come from and go to.
 */
public class ESFRoutingPlugin {

    public ESFRoutingPlugin(final Main main) {
        main.getRegistry().registerService(new ESFRoutingService(main));

        // The hook maps the two reserved ids to fixed names, then searches the live connections
        // for a matching node id. It falls back to "node N", so id 7 with no matching connection
        // gives "node 7".
        PrimHdr.setPrimitiveSupport(new PrimitiveSupport() {
            public String nodeIdToName(int nodeId) {
                if (nodeId == Event.NODE_ID_LOCAL) {
                    return Event.NODE_NAME_LOCAL;
                }
                if (nodeId == Event.NODE_ID_DEFAULT) {
                    return Event.NODE_NAME_DEFAULT;
                }
                // The connection manager is looked up on every call, so one registered later is
                // still found; if there is none, the search is skipped and the fallback name is
                // used.
                ConnectionManager cm = (ConnectionManager) main.getRegistry().getService("esf connection mgr");
                if (cm != null) {
                    for (Iterator itr = cm.getConnections(); itr.hasNext(); ) {
                        SUTConnection conn = (SUTConnection) itr.next();
                        try {
                            if (conn.getNodeId() == nodeId) {
                                return conn.getName();
                            }
                        } catch (InvalidConnectionStateException e) {
                            // disconnected since the snapshot
                        }
                    }
                }
                return "node " + nodeId;
            }
        });
    }

    /**
     * Routes events between contexts.  Each event sent is first recorded in the series, then
     * queued to every other context that takes it, and handed to that context's handlers on the
     * context's own thread, so a sender never runs a receiver's handlers.
     */
    public static class ESFRoutingService extends RoutingService {
        private Main main;
        private TimerManager timerManager;
        private EventSeries series;

        // the live contexts, replaced rather than changed so routing can walk it unlocked
        private volatile Vector contexts = new Vector();

        // lock held while an event is recorded and queued, so every context sees one order
        private Object routeLock = new Object();

        // number of events routed so far
        private long routed = 0;

        // the routing number of the event whose constraints are being checked on this thread
        private ThreadLocal current = new ThreadLocal();

        /**
         * The series is made once here, and an IOException from it is wrapped unchecked, so
         * constructing the service fails outright.
         */
        public ESFRoutingService(Main main) {
            super("esf routing");
            this.main = main;
            try {
                series = new EventSeries();
            } catch (IOException e) {
                throw new ProgrammingErrorException(e);
            }
            timerManager = new TimerManager(main);
        }

        public TimerManager getTimerManager() {
            return timerManager;
        }

        /**
         * The name and id lookups below all delegate to the static PrimitiveNames tables.
         */
        public long getPrimId(String primName) {
            return PrimitiveNames.getPrimId(primName);
        }

        public String[] getPrimNames() {
            return PrimitiveNames.getPrimNames();
        }

        public String[] getEhNames() {
            return PrimitiveNames.getEhNames();
        }

        public int getEhId(String ehName) {
            return PrimitiveNames.getEhId(ehName);
        }

        public String ehIdToName(int ehId) {
            return PrimitiveNames.ehIdToName(ehId);
        }

        public Series getSeries() {
            return series;
        }

        /**
         * The new context is published by swapping in an enlarged copy under routeLock. Because
         * route holds that lock throughout, the context sees only events routed after the swap.
         */
        public RoutingContext getRoutingContext(RoutingContext.RoutingContextMode mode) {
            Context ctx = new Context(mode);
            synchronized (routeLock) {
                Vector v = new Vector(contexts);
                v.add(ctx);
                contexts = v;
            }
            return ctx;
        }

        /**
         * Called from dispose. Holding routeLock makes removal wait for any route in progress to
         * finish offering to the old list.
         */
        private void removeContext(Context ctx) {
            synchronized (routeLock) {
                Vector v = new Vector(contexts);
                v.remove(ctx);
                contexts = v;
            }
        }

        /**
         * Records the event, then queues it to every context but the sender's.
         */
        private void route(Context sender, Event evt) {
            synchronized (routeLock) {
                // The pre-increment numbers the first event 1, which matches NoHistoryConstraint
                // taking routed + 1 as the first number it passes.
                long n = ++routed;
                try {
                    // A recording failure is only reported, and the event is still delivered to
                    // the contexts.
                    series.addElement(evt);
                } catch (SeriesException e) {
                    main.error("esf routing", "cannot record " + evt + ": " + e);
                }
                Vector v = contexts;
                for (int i = 0; i < v.size(); i++) {
                    Context ctx = (Context) v.get(i);
                    // The sender never gets its own event, not even through its own waits.
                    if (ctx != sender) {
                        // Constraints and wait hand-offs run here on the sending thread while
                        // routeLock is held, so a slow constraint delays every other sender.
                        ctx.offer(evt, n);
                    }
                }
            }
        }

        /**
         * Checks a constraint against an event with the event's routing number known to
         * {@link #noHistory()} constraints.  A constraint that throws fails.
         */
        private boolean passes(RoutingContext.Constraint c, Event evt, long n) {
            // A missing constraint accepts everything.
            if (c == null) {
                return true;
            }
            // Constraint.pass takes only the event, so the number is handed over through a
            // ThreadLocal for the length of the call, and NoHistoryConstraint reads it back.
            current.set(new Long(n));
            try {
                return c.pass(evt);
            } catch (RuntimeException e) {
                main.error("esf routing", "constraint failed on " + evt + ": " + e);
                return false;
            } finally {
                // Cleared afterwards, so a NoHistoryConstraint checked on this thread outside
                // routing sees null and passes.
                current.set(null);
            }
        }

        /**
         * Passes the events routed after it was made; a visitor sees it as the type Event.
         */
        private class NoHistoryConstraint extends RoutingContext.TypeConstraint {
            private long first;

            NoHistoryConstraint() {
                super(Event.class);
                synchronized (routeLock) {
                    // For example, with 5 events already routed, first is 6: event 6 and later
                    // pass and event 5 is refused. The lock keeps this read in step with the
                    // increment in route.
                    first = routed + 1;
                }
            }

            public boolean pass(Event evt) {
                Long n = (Long) current.get();
                // A null number means the check is happening outside passes(), and then the event
                // passes.
                return n == null || n.longValue() >= first;
            }
        }

        /**
         * The events a thread waiting in sendAndWaitForEvent is given.
         */
        private class Wait {
            RoutingContext.Constraint constraint;
            LinkedList events = new LinkedList();
            boolean closed = false;

            Wait(RoutingContext.Constraint constraint) {
                this.constraint = constraint;
            }

            /**
             * Events are buffered, so ones arriving before take is called are kept, in arrival
             * order.
             */
            synchronized void offer(Event evt) {
                events.add(evt);
                notifyAll();
            }

            synchronized void close() {
                closed = true;
                notifyAll();
            }

            /**
             * An event already queued is still returned after close; only an empty, closed wait
             * throws.
             */
            synchronized Event take() throws InterruptedException {
                while (events.isEmpty()) {
                    if (closed) {
                        throw new InterruptedException("routing context disposed");
                    }
                    // The loop rechecks after each wake-up, so a spurious wake-up cannot return
                    // without an event.
                    wait();
                }
                return (Event) events.removeFirst();
            }
        }

        /**
         * Pairs a handler with its own constraint, so the delivery thread can filter each handler
         * separately.
         */
        private static class Registration {
            RoutingContext.EventHandler handler;
            RoutingContext.Constraint constraint;

            Registration(RoutingContext.EventHandler handler, RoutingContext.Constraint constraint) {
                this.handler = handler;
                this.constraint = constraint;
            }
        }

        private class Context extends RoutingContext implements Runnable {
            private RoutingContextMode mode;
            /**
             * Volatile because routing threads read it without taking the context lock.
             */
            private volatile Constraint constraint = null;

            // handler registrations and waits, replaced rather than changed
            private volatile Vector handlers = new Vector();
            private volatile Vector waits = new Vector();

            // events (each followed by its routing number) waiting for the handlers
            private LinkedList inbox = new LinkedList();
            private volatile boolean disposed = false;
            /**
             * Started lazily. While it is null, no handler was ever added, and offer queues
             * nothing.
             */
            private Thread thread = null;

            Context(RoutingContextMode mode) {
                this.mode = mode;
            }

            /**
             * Each call fixes its own starting number, so the constraint passes only events routed
             * after this call.
             */
            public Constraint noHistory() {
                return new NoHistoryConstraint();
            }

            public Constraint getConstraint() {
                return constraint;
            }

            public void setConstraint(Constraint constraint) {
                this.constraint = constraint;
            }

            public void sendEvent(Event evt) {
                route(this, evt);
            }

            public Event sendAndWaitForEvent(Event evt, Constraint c) throws InterruptedException {
                // The wait is registered before the event is sent, so a reply routed during
                // sending is not missed.
                Wait w = addWait(c);
                try {
                    // A null event means the caller only waits.
                    if (evt != null) {
                        sendEvent(evt);
                    }
                    return w.take();
                } finally {
                    // The wait is removed on every exit, including an InterruptedException from a
                    // closed wait.
                    removeWait(w);
                }
            }

            public void sendAndWaitForEvent(Event evt, WaitForEventHandler eh, Constraint c)
                throws InterruptedException {
                Wait w = addWait(c);
                try {
                    if (evt != null) {
                        sendEvent(evt);
                    }
                    // Events are taken one at a time until the handler returns true; events it
                    // rejects are dropped.
                    while (!eh.handleEvent(w.take())) {
                    }
                } finally {
                    removeWait(w);
                }
            }

            /**
             * Synchronized with dispose, so a wait made after disposal is closed at once and take
             * throws instead of blocking forever.
             */
            private synchronized Wait addWait(Constraint c) {
                Wait w = new Wait(c);
                if (disposed) {
                    w.close();
                } else {
                    Vector v = new Vector(waits);
                    v.add(w);
                    waits = v;
                }
                return w;
            }

            private synchronized void removeWait(Wait w) {
                Vector v = new Vector(waits);
                v.remove(w);
                waits = v;
            }

            public synchronized void addEventHandler(EventHandler eh, Constraint c) {
                // After dispose, new handlers are ignored.
                if (disposed) {
                    return;
                }
                Vector v = new Vector(handlers);
                v.add(new Registration(eh, c));
                handlers = v;
                // The delivery thread starts with the first handler and is a daemon, so it does
                // not keep the JVM running.
                if (thread == null) {
                    thread = new Thread(this, "routing context " + mode);
                    thread.setDaemon(true);
                    thread.start();
                }
            }

            /**
             * Only the first registration with an equal handler is removed, so a handler added
             * twice needs two removals.
             */
            public synchronized void removeEventHandler(EventHandler eh) {
                Vector v = new Vector(handlers);
                for (int i = 0; i < v.size(); i++) {
                    if (((Registration) v.get(i)).handler.equals(eh)) {
                        v.remove(i);
                        break;
                    }
                }
                handlers = v;
            }

            /**
             * Under the context lock, this marks the context disposed, drops handlers and queued
             * events, and wakes the delivery thread so it returns. The waits are closed after the
             * lock is released, and their blocked takers then get InterruptedException.
             */
            public void dispose() {
                Vector w;
                synchronized (this) {
                    disposed = true;
                    handlers = new Vector();
                    inbox.clear();
                    w = waits;
                    waits = new Vector();
                    notifyAll();
                }
                for (int i = 0; i < w.size(); i++) {
                    ((Wait) w.get(i)).close();
                }
                // The context is taken out of routing last, once it can no longer deliver
                // anything.
                removeContext(this);
            }

            /**
             * Called while routing: gives the event to the waits it passes, and queues it for the
             * handlers.
             */
            void offer(Event evt, long n) {
                // This unlocked check is only a shortcut; the check at the queueing step is
                // repeated under the lock.
                if (disposed) {
                    return;
                }
                // In RCTX_MODE_UNHANDLED mode, primitives already marked handled are skipped
                // entirely, for waits and handlers alike.
                if (mode == RCTX_MODE_UNHANDLED && evt instanceof Primitive
                        && ((Primitive) evt).getPrimitiveHandled()) {
                    return;
                }
                // The context-wide constraint is applied before the per-wait and per-handler
                // constraints.
                if (!passes(constraint, evt, n)) {
                    return;
                }
                // Waits get the event directly on the routing thread, before it reaches the inbox.
                Vector w = waits;
                for (int i = 0; i < w.size(); i++) {
                    Wait wait = (Wait) w.get(i);
                    if (passes(wait.constraint, evt, n)) {
                        wait.offer(evt);
                    }
                }
                synchronized (this) {
                    if (thread != null && !disposed) {
                        // The event and its number go in as two consecutive entries and run
                        // removes them as a pair, so both adds must stay together under the lock.
                        inbox.add(evt);
                        inbox.add(new Long(n));
                        notifyAll();
                    }
                }
            }

            /**
             * The context's delivery thread: hands each queued event to the handlers whose
             * constraints it passes.
             */
            public void run() {
                while (true) {
                    Event evt;
                    long n;
                    synchronized (this) {
                        while (inbox.isEmpty() && !disposed) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                // keeps delivering until disposed
                            }
                        }
                        // Disposal ends the thread even when events are still queued.
                        if (disposed) {
                            return;
                        }
                        evt = (Event) inbox.removeFirst();
                        n = ((Long) inbox.removeFirst()).longValue();
                    }
                    // One snapshot of the handler list is used for the whole event.
                    Vector h = handlers;
                    for (int i = 0; i < h.size(); i++) {
                        Registration r = (Registration) h.get(i);
                        // skips a handler removed while this event was being delivered
                        if (handlers.contains(r) && passes(r.constraint, evt, n)) {
                            try {
                                r.handler.handleEvent(evt);
                            } catch (Throwable t) {
                                main.error("esf routing", "event handler " + r.handler + " failed on " + evt + ": " + t);
                            }
                        }
                    }
                }
            }
        }
    }
}
