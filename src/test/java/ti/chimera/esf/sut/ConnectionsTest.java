/*
 * Drives THIF connections against a separate target process. Each test starts a TargetProcess,
 * registers a connection with the connection manager and points the connection's preferences at
 * the process, then checks what crosses the link through expect and type. One Main is built for
 * the class in start, and its routing and connection services are looked up once from the
 * registry. add and standIn record what a test creates so that stop can tear it down afterwards,
 * and roundTrip is shared with DeviceConnectionsTest.
 */
package ti.chimera.esf.sut;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TargetProcess;
import ti.chimera.Main;
import ti.chimera.esf.ESFRoutingPlugin;
import ti.chimera.esf.TimerManager;
import ti.chimera.esf.event.Primitive;
import ti.chimera.esf.sut.thif.THIFSUTConnection;
import ti.chimera.service.ConnectionManager;
import ti.chimera.service.RoutingService.RoutingContext;
import ti.series.Index;
import ti.th.prim.LOG_LOG_CONTROL_CNF;
import ti.th.prim.LOG_LOG_CONTROL_REQ;

/** THIF connections against the target stand-in, run as a process of its own. */
class ConnectionsTest {
    static Main main;
    static ESFRoutingPlugin.ESFRoutingService esf;
    static ConnectionManager cm;
    /**
     * Vector's methods are synchronized, so whichever thread reports an error can fill the list
     * while the test reads it.
     */
    static final List<String> fatal = new Vector<>();
    final List<TargetProcess> standIns = new ArrayList<>();
    final List<THIFSUTConnection> conns = new ArrayList<>();

    @BeforeAll
    static void start() {
        // Set before Main is created, so the property is already in place while Main is built.
        System.setProperty("prefs.file", "connections-test.prefs");
        // fatalError only records the message, so a failed connect can be checked by its text, as
        // the last test does.
        main = new Main() {
            public void fatalError(String msg) {
                fatal.add(msg);
            }
        };
        esf = (ESFRoutingPlugin.ESFRoutingService) main.getRegistry().getService("esf routing");
        cm = (ConnectionManager) main.getRegistry().getService("esf connection mgr");
    }

    @AfterEach
    void stop() throws Throwable {
        for (THIFSUTConnection c : conns) {
            cm.deactivateConnection(c.getName());
            cm.removeConnection(c);
            c.dispose();
        }
        for (TargetProcess t : standIns) t.close();
    }

    TargetProcess standIn(String... args) throws IOException {
        TargetProcess t = new TargetProcess(args);
        standIns.add(t);
        return t;
    }

    <T extends THIFSUTConnection> T add(T c) {
        // Also records the connection for stop. The type parameter hands back the caller's own
        // subclass, so its specific methods stay reachable.
        cm.addConnection(c);
        conns.add(c);
        return c;
    }

    void set(SUTConnection c, String pref, Object value) throws Exception {
        main.getRegistry().resolve(c.regPath(pref)).setValue(value);
    }

    SocketSUTConnection tcp(String name, String... attributes) throws Throwable {
        // Port 0 lets the process pick a free port, which port() reads back. The remaining
        // arguments are attributes the target reports to the host, such as VERSION=7.1 coming back
        // from getBuildVersion.
        List<String> args = new ArrayList<>(List.of("tcp", "0"));
        args.addAll(List.of(attributes));
        int port = standIn(args.toArray(new String[0])).port();
        SocketSUTConnection c = add(new SocketSUTConnection(main, name));
        set(c, "hostname", "127.0.0.1");
        set(c, "port", Integer.valueOf(port));
        return c;
    }

    /**
     * The last process started, so in a test that starts two this is the later one.
     */
    TargetProcess target() { return standIns.get(standIns.size() - 1); }

    List<Object> connected() {
        List<Object> l = new ArrayList<>();
        cm.getConnections().forEachRemaining(l::add);
        return l;
    }

    /** Keeps the primitives routing delivers to a context of the test. */
    static class Got extends RoutingContext.PrimHandler {
        /**
         * Unbounded. The tests poll it with a timeout, and a null from a timed-out poll makes the
         * following getClass throw and fail the test.
         */
        final BlockingQueue<Primitive> q = new LinkedBlockingQueue<>();
        public void handlePrim(Primitive p) { q.add(p); }
    }

    @Test
    void tcpConnectReadsTheAttributesStartsTheTargetAndListsOnlyConnected() throws Throwable {
        SocketSUTConnection c = tcp("attrs", "TARGET_RUNNING=0", "VERSION=7.1", "USERNAME=tester");
        // Added but never connected, so the lists below show that the manager leaves it out.
        SocketSUTConnection idle = add(new SocketSUTConnection(main, "idle"));
        c.connect();
        assertEquals("7.1", c.getBuildVersion());
        assertEquals("tester", c.getBuildUser());
        assertEquals("ThifTarget", c.getBuildInfo());
        assertEquals(List.of(c), connected());
        assertFalse(c.hasStarted());
        c.sendStart();
        target().expect("recv START");
        assertTrue(c.hasStarted());
        c.disconnect();
        target().expect("recv EXIT");
        assertEquals(List.of(), connected());
        assertFalse(c.isConnected() || idle.isConnected());
    }

    /** A request routed to the connection comes back flipped, as its confirm, from that node. */
    static void roundTrip(ESFRoutingPlugin.ESFRoutingService esf, SUTConnection c, TargetProcess target)
            throws Throwable {
        RoutingContext rctx = esf.getRoutingContext();
        Got got = new Got();
        rctx.addPrimHandler(got, null);
        // 0x09000001 carries the primitive constraint's enable code 0x09, as checked in
        // LogConstraintTest, above id 1.
        LOG_LOG_CONTROL_REQ req = new LOG_LOG_CONTROL_REQ(5, new long[] {0x09000001L});
        req.putDestinationNodeId(c.getNodeId());
        rctx.sendPrim(req);
        target.expect("recv PRIMITIVE_INDICATION");
        Primitive back = got.q.poll(10, SECONDS);
        assertEquals(LOG_LOG_CONTROL_CNF.class, back.getClass());
        assertEquals(c.getNodeId(), back.getSourceNodeId());
        assertEquals(-1, back.getDestinationNodeId());
        Index index = esf.getSeries().getNaturalOrderIndex();
        // By the time the confirm reaches the handler, it must also be the newest element of the
        // series in natural order.
        Primitive recorded = (Primitive) index.getElement(index.getLast());
        assertEquals(LOG_LOG_CONTROL_CNF.class, recorded.getClass());
        assertEquals(c.getNodeId(), recorded.getSourceNodeId());

        // typed at the stand-in, as a board would send it by itself
        target.type("prim A0 00 20 01 00 00 07 00");
        back = got.q.poll(10, SECONDS);
        assertEquals(LOG_LOG_CONTROL_REQ.class, back.getClass());
        assertEquals(c.getNodeId(), back.getSourceNodeId());
        rctx.dispose();
    }

    @Test
    void primitivesGoBothWaysOverTcp() throws Throwable {
        SocketSUTConnection c = tcp("prims");
        c.connect();
        roundTrip(esf, c, target());
    }

    @Test
    void primitivesGoBothWaysOverFifo() throws Throwable {
        File dir = new File("fifos").getAbsoluteFile();
        dir.mkdirs();
        File h2t = new File(dir, "host-to-target"), t2h = new File(dir, "target-to-host");
        // The pipes are made with the mkfifo command. A file left at either path is deleted first,
        // because mkfifo fails on an existing path and its exit code must be 0.
        for (File f : new File[] {h2t, t2h}) {
            f.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
        }
        TargetProcess t = standIn("fifo", h2t.getPath(), t2h.getPath());
        // Opening a FIFO blocks until its other end is opened too, so the target process must be
        // waiting on the pipes before the connection opens them.
        t.expect("waiting on");
        FifoSUTConnection c = add(new FifoSUTConnection(main, "fifo"));
        set(c, "output file", h2t.getPath());
        set(c, "input file", t2h.getPath());
        c.connect();
        roundTrip(esf, c, t);
        c.disconnect();
        t.expect("recv EXIT");
    }

    @Test
    void ticksGoToALocalTimerTargetAndComeFromARemoteTimerOne() throws Throwable {
        TimerManager tm = esf.getTimerManager();
        // With USE_REMOTE_TIMER=1 the host's timer manager drives the target. Setting the time to
        // 100 sends a tick whose payload reads 00000064, which is 100 in hex, and incrementing by
        // 1 sends 00000065.
        SocketSUTConnection local = tcp("local timer", "USE_REMOTE_TIMER=1");
        local.connect();
        // each tick after the first waits for the response to the one before
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> tm.setTime(100));
        target().expect("recv TICK_INDICATION (4): 00000064");
        target().expect("sent TICK_RESPONSE");
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> tm.incrementTime(1));
        target().expect("recv TICK_INDICATION (4): 00000065");
        // Disconnected before the second process starts, so the typed tick below reaches the host
        // only through the second connection.
        local.disconnect();

        SocketSUTConnection remote = tcp("remote timer");
        remote.connect();
        // Without the attribute, the target sets the time. A tick it sends moves the timer manager
        // to 4242, and the host answers with a TICK_RESPONSE.
        target().type("tick 4242");
        target().expect("recv TICK_RESPONSE");
        assertEquals(4242, tm.getTime());
    }

    @Test
    void targetMemoryIsAnsweredByAnAddedHandlerThenByTheDefaultOne() throws Throwable {
        SocketSUTConnection c = tcp("memory");
        set(c, "use default VM handler?", Boolean.TRUE);
        c.connect();
        List<long[]> writes = new Vector<>();
        c.addVirtualMemoryHandler(new VirtualMemorySimulation.VirtualMemoryHandler() {
            public long[] handleRead(long addr, int unit, int n) {
                // Returning null declines the read. The read at 0x2000 therefore falls through to
                // the default handler, which answers with zeros.
                return addr == 0x1000 ? new long[] {0x1234, 0x5678} : null;
            }
            public boolean handleWrite(long addr, int unit, int n, long[] buf) {
                writes.add(new long[] {addr, unit, buf[0], buf[1]});
                return true;
            }
        });
        target().type("read 16 2 0x1000");
        target().expect("memory read: 0x1234 0x5678");
        target().type("read 8 3 0x2000");
        target().expect("memory read: 0x0 0x0 0x0");
        target().type("write 32 0x3000 7 8");
        target().expect("recv MEMORY_WRITE_RESPONSE");
        // The 32 typed in the write command arrives as the handler's unit argument, and the two
        // values arrive as buf[0] and buf[1].
        assertArrayEquals(new long[] {0x3000, 32, 7, 8}, writes.get(0));
    }

    @Test
    void logCommandsAndATunnelledSocketReachTheTarget() throws Throwable {
        SocketSUTConnection c = tcp("log and socket");
        c.connect();
        long[] cmds = new long[20];
        for (int i = 0; i < cmds.length; i++) cmds[i] = (9L << 24) | i;
        c.sendLogControlCommands(cmds);
        // The target reports 16 commands kept and then 20, so the 20 words reach it in two sends,
        // the first holding 16.
        target().expect("log commands kept: 16");
        target().expect("log commands kept: 20");

        TunnelledSocket.Socket s = c.openSocket("echo");
        target().expect("recv SOCKET_OPEN (15)");
        byte[] data = "through the tunnel and back".getBytes();
        s.getOutputStream().write(data);
        s.getOutputStream().flush();
        assertArrayEquals(data, s.getInputStream().readNBytes(data.length));
    }

    @Test
    void aConnectionMadeAgainUnderTheNameOfARemovedOneKeepsItsSettings() throws Throwable {
        // A connection with the same name is created and disposed first, so that object can be
        // finalized after the new one has set its preference.
        new SocketSUTConnection(main, "again").dispose();
        SocketSUTConnection again = add(new SocketSUTConnection(main, "again"));
        set(again, "hostname", "127.0.0.1");
        // Three rounds of collection and finalization give the disposed object's finalizer chances
        // to run. The new connection's hostname must still be there afterwards.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization(); // of the removed one
        }
        assertEquals("127.0.0.1", main.getRegistry().resolve(again.regPath("hostname")).getValue());
    }

    @Test
    void aConnectWhereNothingListensFailsAndLeavesItDisconnected() throws Throwable {
        int port;
        // Binding port 0 and closing the socket at once yields a port on which nothing then
        // listens.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        SocketSUTConnection c = add(new SocketSUTConnection(main, "nobody"));
        set(c, "hostname", "127.0.0.1");
        set(c, "port", Integer.valueOf(port));
        fatal.clear();
        assertThrows(java.net.ConnectException.class, c::connect);
        assertTrue(fatal.get(0).contains("refused"), fatal.toString());
        assertFalse(c.isConnected());
        assertEquals(List.of(), connected());
    }
}
