/*
 * Tests the ESF routing service of one Main that all tests share. A primitive sent from a routing
 * context reaches matching handlers in other contexts on another thread, depending on each
 * context's mode and the handled flag. sendAndWaitForPrim returns the reply, and both messages are
 * recorded in the service's series. The tests also cover how the primitive builder handles unknown
 * or undecodable frames, how timers fire on ticks, a paused clock, and the TST decoder's frame
 * parsing. Because the service, its series and its timer manager are shared, counts and times are
 * measured relative to values read first.
 */
package ti.chimera.esf;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ti.chimera.Main;
import ti.chimera.esf.event.Event;
import ti.chimera.esf.event.Primitive;
import ti.chimera.gpf.TSTDecoder;
import ti.chimera.gpf.event.GPFPrimitiveEvent;
import ti.chimera.gpf.event.GPFTraceEvent;
import ti.chimera.registry.Node;
import ti.chimera.service.RoutingService;
import ti.chimera.service.RoutingService.RoutingContext;
import ti.series.Index;
import ti.th.prim.Age_AgeEh_AggregateEntryInd;
import ti.th.prim.LOG_LOG_CONTROL_CNF;
import ti.th.prim.LOG_LOG_CONTROL_REQ;
import ti.th.prim.UNKNOWN_PRIMITIVE;

class ESFRoutingTest {
    /**
     * Built once in start(); every test uses this same instance and its service.
     */
    static Main main;
    static ESFRoutingPlugin.ESFRoutingService esf;

    @BeforeAll
    static void start() {
        System.setProperty("prefs.file", "routing-test.prefs");
        main = new Main();
        esf = (ESFRoutingPlugin.ESFRoutingService) main.getRegistry().getService("esf routing");
    }

    /**
     * The handled flag decides whether contexts in unhandled mode receive the primitive.
     */
    static Primitive cnf(boolean handled) {
        LOG_LOG_CONTROL_CNF p = new LOG_LOG_CONTROL_CNF(3, new int[] {1, 2});
        p.putPrimitiveHandled(handled);
        return p;
    }

    /** Keeps what it is given and the thread it was given on. */
    static class Got extends RoutingContext.PrimHandler {
        /**
         * A blocking queue lets tests wait with a timeout for delivery from another thread.
         */
        final BlockingQueue<Primitive> q = new LinkedBlockingQueue<>();
        /**
         * Volatile because it is written on the delivery thread and read on the test thread.
         */
        volatile Thread thread;

        public void handlePrim(Primitive p) {
            thread = Thread.currentThread();
            q.add(p);
        }
    }

    @Test
    void aPrimitiveReachesTheOtherContextsPassingHandlersOnTheirThread() throws Exception {
        // b takes confirms into pass and requests into fail; a's own handler takes every type
        // (null filter).
        RoutingContext a = esf.getRoutingContext(), b = esf.getRoutingContext();
        Got pass = new Got(), fail = new Got(), own = new Got();
        b.addPrimHandler(pass, b.type(LOG_LOG_CONTROL_CNF.class));
        b.addPrimHandler(fail, b.type(LOG_LOG_CONTROL_REQ.class));
        a.addPrimHandler(own, null);
        Primitive p = cnf(false);
        a.sendPrim(p);
        // Delivery may take up to 5 s and must come on a thread other than the sender's.
        assertSame(p, pass.q.poll(5, SECONDS));
        assertNotSame(Thread.currentThread(), pass.thread);
        assertNull(fail.q.poll(200, MILLISECONDS));
        assertNull(own.q.poll(0, MILLISECONDS), "no echo to the sender");
        // Sending fills in the destination and source fields that stringify shows.
        String text = p.stringify();
        assertTrue(text.contains("destination = default") && text.contains("source = local"), text);

        // Once its handler is removed, pass gets nothing within 300 ms.
        b.removePrimHandler(pass);
        a.sendPrim(cnf(false));
        assertNull(pass.q.poll(300, MILLISECONDS));
        a.dispose();
        b.dispose();
    }

    @Test
    void onlyEverythingContextsGetHandledPrimitives() throws Exception {
        RoutingContext a = esf.getRoutingContext();
        RoutingContext u = esf.getRoutingContext(RoutingService.RCTX_MODE_UNHANDLED);
        RoutingContext e = esf.getRoutingContext(RoutingService.RCTX_MODE_EVERYTHING);
        Got gu = new Got(), ge = new Got();
        u.addPrimHandler(gu, null);
        e.addPrimHandler(ge, null);
        a.sendPrim(cnf(true));
        assertNotNull(ge.q.poll(5, SECONDS));
        assertNull(gu.q.poll(300, MILLISECONDS));
        a.sendPrim(cnf(false));
        assertNotNull(ge.q.poll(5, SECONDS));
        assertNotNull(gu.q.poll(5, SECONDS));
        a.dispose();
        u.dispose();
        e.dispose();
    }

    @Test
    void sendAndWaitReturnsTheReplyAndEverythingIsRecorded() throws Exception {
        final RoutingContext a = esf.getRoutingContext(), b = esf.getRoutingContext();
        final Primitive reply = cnf(false);
        // b answers each request with the same reply object.
        b.addPrimHandler(new RoutingContext.PrimHandler() {
            public void handlePrim(Primitive p) {
                b.sendPrim(reply);
            }
        }, b.type(LOG_LOG_CONTROL_REQ.class));
        Index index = esf.getSeries().getNaturalOrderIndex();
        // The count is read first, because earlier tests have already added to the shared series.
        long before = index.getCount();
        Primitive req = new LOG_LOG_CONTROL_REQ(3, new long[] {5});
        assertSame(reply, a.sendAndWaitForPrim(req, a.type(LOG_LOG_CONTROL_CNF.class)));
        // Both the request and the reply are appended, reply last and request just before it.
        assertEquals(before + 2, index.getCount());
        assertEquals(LOG_LOG_CONTROL_CNF.class, index.getElement(index.getLast()).getClass());
        assertEquals(LOG_LOG_CONTROL_REQ.class, index.getElement(index.getRelative(index.getLast(), -1)).getClass());

        // dispose wakes a waiter
        Thread t = new Thread(() -> assertThrows(InterruptedException.class,
            () -> a.sendAndWaitForEvent(null, a.noHistory())));
        t.start();
        // 200 ms lets the waiter start waiting before a is disposed.
        Thread.sleep(200);
        a.dispose();
        t.join(5000);
        assertFalse(t.isAlive());
        b.dispose();
    }

    @Test
    void anUnknownIdOrAFrameThatDoesNotDecodeBuildsAnUnknownPrimitive() {
        // Default padding, little-endian order (false), and the service's primitive names.
        PrimitiveBuilder b = new PrimitiveBuilder(main, new DefaultPaddingRule(), false, esf.getPrimNames());
        Primitive p = b.manufacturePrimitive(new byte[] {(byte) 0xa0, 0, 2, 5, 3, 0, 7, 0, 1, 2, 3});
        assertEquals(UNKNOWN_PRIMITIVE.class, p.getClass());
        // The first four frame bytes make up the id 0xa0000205, which has no name, so an
        // UNKNOWN_PRIMITIVE is built.
        assertEquals(0xa0000205L, p.getPrimId());

        // one that does not decode, with a body too short for its count, leaves later ones whole
        Primitive bad = b.manufacturePrimitive(new byte[] {(byte) 0xa0, 0, 0x41, 1, 2, 0, 0, 0, 9, 9});
        assertEquals(UNKNOWN_PRIMITIVE.class, bad.getClass());
        // A known primitive flattened after the bad frame decodes to its own class, so the failure
        // did not carry over.
        byte[] flat = b.flattenPrimitive(new Age_AgeEh_AggregateEntryInd(5, 2, new int[] {1, 2}));
        assertEquals(Age_AgeEh_AggregateEntryInd.class, b.manufacturePrimitive(flat).getClass());
    }

    @Test
    void timersExpireAtTheirTick() throws Exception {
        TimerManager tm = esf.getTimerManager();
        final int[] expired = new int[2];
        long t0 = tm.getTime();
        // Timer 7 expires at t0 + 5 and does not repeat; timer 8 first expires at t0 + 3, and its
        // last argument 3 brings it back 3 ticks later.
        tm.addTimer(new Timer(7, 1, t0 + 5, 0) {
            public void expireTimer() { expired[0]++; }
        });
        tm.addTimer(new Timer(8, 1, t0 + 3, 3) {
            public void expireTimer() { expired[1]++; }
        });
        // Moving to t0 + 4 passes t0 + 3, so only timer 8 fires.
        tm.incrementTime(4);
        assertArrayEquals(new int[] {0, 1}, expired);
        tm.incrementTime(1);
        assertArrayEquals(new int[] {1, 1}, expired);
        // From t0 + 5, fastFwd jumps to the next expiry at t0 + 6, where timer 8 fires a second
        // time.
        tm.fastFwd();
        assertEquals(t0 + 6, tm.getTime(), "the periodic timer came back at t0 + 6");
        assertArrayEquals(new int[] {1, 2}, expired);
        // Timer 8 is still scheduled, so stopping it by id returns non-null.
        assertNotNull(tm.stopTimerByTimerId(8));

        // sleepFor(2) blocks until two ticks pass. One tick leaves the sleeper alive, and the
        // second releases it.
        Thread sleeper = new Thread(() -> tm.sleepFor(2));
        sleeper.start();
        Thread.sleep(200);
        tm.incrementTime(1);
        sleeper.join(200);
        assertTrue(sleeper.isAlive());
        tm.incrementTime(1);
        sleeper.join(5000);
        assertFalse(sleeper.isAlive());
    }

    @Test
    void aPausedClockStandsStillAlsoWithATickDurationOfZero() throws Exception {
        TimerManager tm = esf.getTimerManager();
        // Paused with a tick duration of 0, the time must stay the same across two reads 200 ms
        // apart.
        tm.pause();
        Node duration = main.getRegistry().resolve("/Preferences/ESF/Timer Manager/tick duration");
        duration.setValue(Integer.valueOf(0));
        try {
            Thread.sleep(1500); // the ticker wakes from the full duration it slept before
            long t = tm.getTime();
            Thread.sleep(200);
            assertEquals(t, tm.getTime());
        } finally {
            // Restores the 1000 ms duration on the shared timer manager for the other tests.
            duration.setValue(Integer.valueOf(1000));
        }
    }

    @Test
    void tstDecoderRoutesTheFramesOfAStream() throws Exception {
        // A context that takes every event (null filter) and sees what the decoder routes.
        RoutingContext watch = esf.getRoutingContext();
        BlockingQueue<Event> got = new LinkedBlockingQueue<>();
        watch.addEventHandler(new RoutingContext.EventHandler() {
            public void handleEvent(Event e) { got.add(e); }
        }, null);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Bytes before the first 0x02 must be skipped.
        b.write("junk".getBytes());
        frame(b, 0xa0, "SRC DST hello".getBytes());
        frame(b, 0x90, new GPFPrimitiveEvent("SRC", "DST", 0x1234, new byte[] {9}).getRaw());
        // The decoder reads the stream on its own thread and routes what it decodes, giving node 5
        // as the source.
        new TSTDecoder(main, 5, new ByteArrayInputStream(b.toByteArray()), new ByteArrayOutputStream());

        GPFTraceEvent trace = (GPFTraceEvent) got.poll(5, SECONDS);
        assertEquals("hello", trace.getMessage());
        assertEquals(5, trace.getSourceNodeId());
        // The sequence number is only checked to lie in the range 0 to 99999.
        assertTrue(trace.getSequenceNumber() >= 0 && trace.getSequenceNumber() < 100000);
        GPFPrimitiveEvent prim = (GPFPrimitiveEvent) got.poll(5, SECONDS);
        // Payload id 0x1234 has no known name, so the event's message reports it as unknown.
        assertEquals("unknown message id: 0x1234 0 0 12 34", prim.getMessage());
        watch.dispose();

        // a read that fails, as on a connection reset, stops the decoder
        TSTDecoder failing = new TSTDecoder(main, 6, new InputStream() {
            public int read() throws IOException { throw new IOException("Connection reset"); }
        }, new ByteArrayOutputStream());
        failing.join(5000);
        assertFalse(failing.isAlive());
    }

    /** A TST frame: 0x02, flags, length and time low byte first, the payload, 0x0a. */
    static void frame(ByteArrayOutputStream b, int flags, byte[] payload) {
        // The length counts the payload plus the 4 time bytes. For example, "SRC DST hello" has 13
        // bytes, so len is 17, written as 0x11 then 0x00.
        int len = payload.length + 4;
        b.write(0x02);
        b.write(flags);
        b.write(len & 0xff);
        b.write(len >> 8);
        // The time value 1, low byte first.
        b.writeBytes(new byte[] {1, 0, 0, 0});
        b.writeBytes(payload);
        b.write(0x0a);
    }
}
