/*
 * Drives UART, USB, PBAPI and SDCOM connections against a separate target process, reusing
 * ConnectionsTest's roundTrip and Got. The tests give UART, USB and PBAPI connections no address,
 * while SDCOM reaches the process through a javax.comm.port system property. One Main for the
 * class collects fatal messages. The field target holds one process at a time, and stop removes
 * each connection added with add, then disposes the routing context and closes the target.
 */
package ti.chimera.esf.sut;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TargetProcess;
import ti.chimera.Main;
import ti.chimera.esf.ESFRoutingPlugin;
import ti.chimera.esf.event.Primitive;
import ti.chimera.service.ConnectionManager;
import ti.chimera.service.RoutingService.RoutingContext;
import ti.th.prim.LOG_LOG_CONTROL_REQ;

/**
 * UART, USB and PBAPI through the JNI driver stand-ins, and SDCOM through the javax.comm one,
 * against the target stand-in run as a process of its own. The drivers find it at TARGET_ADDR,
 * which the build sets to a free port.
 */
class DeviceConnectionsTest {
    static final String PORT = System.getenv("TARGET_ADDR").replaceAll(".*:", "");
    static Main main;
    static ESFRoutingPlugin.ESFRoutingService esf;
    static ConnectionManager cm;
    static final List<String> fatal = new Vector<>();
    final List<SUTConnection> conns = new ArrayList<>();
    TargetProcess target;
    final ConnectionsTest.Got got = new ConnectionsTest.Got();
    RoutingContext rctx;

    @BeforeAll
    static void start() {
        System.setProperty("prefs.file", "device-connections-test.prefs");
        main = new Main() {
            public void fatalError(String msg) {
                fatal.add(msg); // and returns at once, as the real one does
            }
        };
        esf = (ESFRoutingPlugin.ESFRoutingService) main.getRegistry().getService("esf routing");
        cm = (ConnectionManager) main.getRegistry().getService("esf connection mgr");
    }

    @AfterEach
    void stop() throws Throwable {
        for (SUTConnection c : conns) {
            cm.deactivateConnection(c.getName());
            if (c instanceof AutoConnect) ((AutoConnect) c).setAutoConnect(false);
            cm.removeConnection(c);
            c.dispose();
        }
        if (rctx != null) rctx.dispose();
        if (target != null) target.close();
    }

    /** Returns the port it listens on. */
    int standIn(String... args) throws Exception {
        // A second call replaces target, so stop closes only the last process. An earlier one must
        // be closed by the test itself, as the link-failure test does before starting the next.
        target = new TargetProcess(args);
        return target.port();
    }

    <T extends SUTConnection> T add(T c) {
        cm.addConnection(c);
        conns.add(c);
        return c;
    }

    /** Primitives both ways as over TCP, then a disconnect that the target sees. */
    void roundTrip(SUTConnection c) throws Throwable {
        ConnectionsTest.roundTrip(esf, c, target);
        c.disconnect();
        target.expect("recv EXIT");
        target.expect("disconnected");
        assertFalse(c.isConnected());
    }

    @Test
    void uartCarriesPrimitivesBothWays() throws Throwable {
        standIn("tcp", PORT);
        UARTSUTConnection c = add(new UARTSUTConnection(main, "uart"));
        c.connect();
        roundTrip(c);
    }

    @Test
    void usbCarriesPrimitivesBothWays() throws Throwable {
        standIn("tcp", PORT);
        USBSUTConnection c = add(new USBSUTConnection(main, "usb"));
        c.connect();
        roundTrip(c);
    }

    /** Whether the manager lists it as connected within 10 s. */
    static boolean listedAsConnected(ConnectionManager cm, SUTConnection c) throws InterruptedException {
        // The sleep sits in the update part, so it runs only after a pass that did not find c.
        // That gives 100 passes 100 ms apart, about 10 s in all, and the match is by identity.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Iterator<?> it = cm.getConnections(); it.hasNext(); )
                if (it.next() == c) return true;
        return false;
    }

    @Test
    void usbWithAutoConnectConnectsWhenItsDeviceAppears() throws Throwable {
        USBSUTConnection c = add(new USBSUTConnection(main, "usb auto"));
        // Auto connect is switched on before any target runs, so the connection must stay down
        // until the process starts and sees the host's version message.
        main.getRegistry().resolve(c.regPath("auto connect")).setValue(Boolean.TRUE);
        assertFalse(c.isConnected());
        standIn("tcp", PORT);
        target.expect("host THIF version");
        assertTrue(listedAsConnected(cm, c));
    }

    @Test
    void aRestartMakesAgainTheConnectionsHeldAtExitAndAutoConnectsUSB() throws Throwable {
        // A preferences file of its own, deleted first, so that the second Main loads only what
        // the first one saved.
        System.setProperty("prefs.file", "restart-test.prefs");
        new java.io.File("restart-test.prefs").delete();
        Main first = new Main() {
            public void fatalError(String msg) { fatal.add(msg); }
        };
        ConnectionManager cm1 = (ConnectionManager) first.getRegistry().getService("esf connection mgr");
        cm1.addConnection(new SocketSUTConnection(first, "board"));
        USBSUTConnection usb = new USBSUTConnection(first, "usb");
        cm1.addConnection(usb);
        first.getRegistry().resolve(usb.regPath("auto connect")).setValue(Boolean.TRUE);
        first.savePreferences();
        // Turned off only after the save, so the saved setting stays true for the second Main.
        usb.setAutoConnect(false);

        standIn("tcp", PORT);
        Main second = new Main() {
            public void fatalError(String msg) { fatal.add(msg); }
        };
        ConnectionManager cm2 = (ConnectionManager) second.getRegistry().getService("esf connection mgr");
        // Both saved connections come back, but only the USB one is connected, by auto connect,
        // against the target started just before.
        assertEquals(List.of("SocketSUTConnection board", "USBSUTConnection usb"), names(cm2.getAllConnections()));
        assertEquals(List.of("USBSUTConnection usb"), names(cm2.getConnections()));
        cm2.deactivateConnection("usb");
        target.expect("recv EXIT");
        ((AutoConnect) cm2.getConnection("usb")).setAutoConnect(false);
    }

    static List<String> names(Iterator<?> it) {
        List<String> names = new ArrayList<>();
        while (it.hasNext()) {
            SUTConnection c = (SUTConnection) it.next();
            names.add(c.getClass().getSimpleName() + " " + c.getName());
        }
        return names;
    }

    @Test
    void sdcomCarriesPrimitivesBothWaysOverAMappedPort() throws Throwable {
        int listening = standIn("tcp", "0");
        SDCOMSUTConnection c = add(new SDCOMSUTConnection(main, "sdcom"));
        main.getRegistry().resolve(c.regPath("portname")).setValue("COM7");
        // Maps the port name COM7 to the TCP port the target process picked for itself when
        // started with port 0. The mapping is set before connect.
        System.setProperty("javax.comm.port.COM7", "tcp:127.0.0.1:" + listening);
        c.connect();
        roundTrip(c);
    }

    @Test
    void aConnectThatCannotOpenItsLinkStopsThereAndStaysDisconnected() throws Throwable {
        int closed;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("javax.comm.port.COM2", "tcp:127.0.0.1:" + closed);
        SDCOMSUTConnection unmapped = add(new SDCOMSUTConnection(main, "sdcom nowhere"));
        main.getRegistry().resolve(unmapped.regPath("portname")).setValue("COM9");
        SDCOMSUTConnection refused = add(new SDCOMSUTConnection(main, "sdcom refused"));
        main.getRegistry().resolve(refused.regPath("portname")).setValue("COM2");
        PBAPISUTConnection pbapi = add(new PBAPISUTConnection(main, "pbapi"));
        UARTSUTConnection uart = add(new UARTSUTConnection(main, "uart"));
        // no stand-in listens at TARGET_ADDR
        Map<SUTConnection, String> reasons = new LinkedHashMap<>();
        reasons.put(unmapped, "Unknown Port Name [ COM9 ]");
        reasons.put(refused, "Error: Connection refused");
        reasons.put(uart, "Failed to find UART device");
        reasons.put(add(new USBSUTConnection(main, "usb")), "Failed to find USB device");
        reasons.put(pbapi, "PBAPI Connection Failure");
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // Standard error is captured to check that no failed connect prints a
        // NullPointerException. It is restored in finally even if a check fails.
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            for (Map.Entry<SUTConnection, String> e : reasons.entrySet()) {
                fatal.clear();
                Throwable t = assertThrows(Throwable.class, e.getKey()::connect);
                assertFalse(t instanceof NullPointerException, t.toString());
                assertTrue(fatal.get(0).startsWith(e.getValue()), fatal.toString());
                assertFalse(e.getKey().isConnected(), e.getKey().getName());
            }
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString().contains("NullPointerException"), printed.toString());

        // the link breaks: the listener reports it once and stops
        standIn("pbapi", PORT);
        pbapi.connect();
        fatal.clear();
        target.close();
        // The listener is found by its thread name and joined for up to 10 s, so its report is in
        // before the messages are counted; exactly one must come.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("pbapi_listener")) t.join(10000);
        assertEquals(1, fatal.size());
        assertTrue(fatal.get(0).startsWith("PBAPI read failure"), fatal.get(0));
        assertFalse(pbapi.isConnected());

        // the failed connect left nothing behind: a primitive for the link goes to it once
        standIn("tcp", PORT);
        uart.connect();
        roundTrip(uart);
    }

    static final String REQ = "A0 00 20 01 00 00 07 00";
    /** Time stamp 0x0100000002 and sequence number 258, wrapping REQ. */
    static final String LOG_MESSAGE = "A0 00 21 02 10 00 00 00 01 00 00 00 02 00 01 02 " + REQ;

    /**
     * Compares the three fields as one list, so a failure shows all of them. A poll that times out
     * returns null and fails at getClass.
     */
    void expectReq(long time, int seq, boolean handled) throws InterruptedException {
        Primitive p = got.q.poll(10, SECONDS);
        assertEquals(LOG_LOG_CONTROL_REQ.class, p.getClass());
        assertEquals(List.of(time, seq, handled), List.of(p.getTimeStamp(), p.getSequenceNumber(), p.getPrimitiveHandled()));
    }

    @Test
    void pbapiConfirmsLogControlAndUnwrapsLogMessagesAsItsModeSays() throws Throwable {
        standIn("pbapi", PORT);
        // made as the window's New… makes it, from the type table
        int i = List.of(SUTConnection.SUT_CONNECTION_NAMES).indexOf("PBAPI");
        // indexOf gives -1 if "PBAPI" is not in the name table, and the array access then throws.
        // The type table must follow the same order as the name table.
        PBAPISUTConnection c = add((PBAPISUTConnection) SUTConnection.SUT_CONNECTION_TYPES[i]
            .getConstructor(Main.class, String.class).newInstance(main, "pbapi"));
        rctx = esf.getRoutingContext(esf.RCTX_MODE_EVERYTHING);
        rctx.addPrimHandler(got, null);
        main.getRegistry().resolve(c.regPath("mode")).setValue(Integer.valueOf(1)); // Only As Handled
        c.connect();
        // The timeout makes a send that never returns fail after 10 s instead of hanging the run.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
            () -> c.sendLogControlCommands(new long[] {0x09000001L}));
        target.expect("recv packet: A0002001");
        target.type("prim " + REQ); // not a log message, so dropped
        target.type("prim " + LOG_MESSAGE);
        // In mode 1 the plain REQ is dropped. The first primitive got receives is therefore the
        // one unwrapped from LOG_MESSAGE, carrying the wrapper's time stamp and sequence number
        // and marked handled.
        expectReq(0x0100000002L, 258, true);
        c.disconnect();
        target.expect("disconnected");
        // the old session's listener deactivates the connection as it ends: let it end first
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("pbapi_listener")) t.join(10000);

        main.getRegistry().resolve(c.regPath("mode")).setValue(Integer.valueOf(4)); // Both As Unhandled
        c.connect();
        target.expect("connected");
        target.type("prim " + REQ);
        target.type("prim " + LOG_MESSAGE);
        // In mode 4 both arrive in typing order: first the plain REQ with time stamp and sequence
        // number 0, then the unwrapped one with the wrapper's values. Neither is marked handled.
        expectReq(0, 0, false);
        expectReq(0x0100000002L, 258, false);
        c.disconnect();
        assertFalse(c.isConnected());
    }
}
