/*
 * Tests the Registry's path tree: linking creates parent directories and refuses a second link at
 * a taken path. Subscribers get the current value at once and again on every set, and a recursive
 * unlink also removes the parent. Node contracts refuse wrong values and keep the old one.
 * Persistent nodes saved by one Registry come back in another with their classes. Each test builds
 * its own Registry, so no state is shared between them.
 */
package ti.chimera;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ti.chimera.pref.ChoiceNodeContract;
import ti.chimera.registry.*;

class RegistryTest {

    @Test
    void linkMakesParentsAndRefusesASecondLink() throws Exception {
        Registry r = new Registry();
        Node n = new Node(Integer.valueOf(1), NodeContract.NUMBER_CONTRACT, "n");
        // The name holds a space and a '?', and /a and /a/b c/ are created on the way.
        r.link(n, "/a/b c/n?");
        assertTrue(r.exists("/a/b c/"));
        // Directory names are listed with a trailing slash.
        assertArrayEquals(new String[] {"b c/"}, r.list("/a"));
        // A trailing slash still resolves to the node itself.
        assertSame(n, r.resolve("/a/b c/n?/"));
        // The path is already taken, so even a different node is refused.
        assertThrows(RegistryException.class, () -> r.link(new Node(null, null, ""), "/a/b c/n?"));
        assertThrows(RegistryException.class, () -> r.resolve("/a/missing"));
        assertNull(r.getService("no such service"));
    }

    @Test
    void subscribersGetTheValueAtOnceAndOnEachSet() throws Exception {
        Registry r = new Registry();
        Node n = new Node(Boolean.TRUE, NodeContract.BOOLEAN_CONTRACT, "");
        r.link(n, "/p/b");
        List<Object> got = new ArrayList<>();
        NodeSubscriber s = (node, v) -> got.add(v);
        // The subscriber is called once at subscribe time with the current value.
        r.subscribeToValue("/p/b", null, s);
        assertEquals(List.of(Boolean.TRUE), got);
        n.setValue(Boolean.FALSE);
        // Setting an equal value still notifies, so the two sets add two FALSE entries.
        n.setValue(Boolean.FALSE);
        assertEquals(List.of(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE), got);
        // A recursive unlink of /p/ removes b and also /p itself.
        r.unlink("/p/", true);
        assertFalse(r.exists("/p/b"));
        assertFalse(r.exists("/p"));
        r.unsubscribeFromValue(s);
        // Unsubscribing twice does not throw.
        r.unsubscribeFromValue(s);
        n.setValue(Boolean.TRUE);
        // After unsubscribing, the last set adds nothing, so the count stays at 3.
        assertEquals(3, got.size());
    }

    @Test
    void contractsRefuseWrongValues() {
        // Each row holds a contract, a value it accepts and a value it refuses. For example, the
        // choice contract accepts 2 and refuses 3.
        Object[][] cases = {
            {NodeContract.BOOLEAN_CONTRACT, Boolean.TRUE, "true"},
            {NodeContract.NUMBER_CONTRACT, Double.valueOf(1), "1"},
            {NodeContract.STRING_CONTRACT, "s", Integer.valueOf(1)},
            {new TypeNodeContract(Number.class), Integer.valueOf(1), "1"},
            {new ChoiceNodeContract(new Object[] {Integer.valueOf(1), Integer.valueOf(2)},
                new Object[] {"one", "two"}), Integer.valueOf(2), Integer.valueOf(3)},
        };
        for (Object[] c : cases) {
            Node n = new Node(null, (NodeContract) c[0], "");
            n.setValue(c[1]);
            assertThrows(IllegalArgumentException.class, () -> n.setValue(c[2]), c[0].toString());
            // The refused set leaves the accepted value in place.
            assertEquals(c[1], n.getValue());
        }
        assertThrows(IllegalArgumentException.class,
            () -> new Node("", NodeContract.STRING_CONTRACT, "").setValue(null));
    }

    @Test
    void persistentValuesComeBackWithTheirClass() throws Exception {
        File file = new File("target/registry-test.properties");
        file.delete();
        Object[] values = {Integer.valueOf(7), Double.valueOf(2.5), Boolean.TRUE, "a b=c", String.class};
        Registry r = new Registry();
        // Nodes with a null contract take values of any class.
        for (int i = 0; i < values.length; i++)
            r.link(new PersistentNode(null, null, ""), "/Preferences/x/" + i);
        for (int i = 0; i < values.length; i++)
            r.resolve("/Preferences/x/" + i).setValue(values[i]);
        // Node 0 is unlinked before saving, yet the loop below expects its value back, so an
        // unlinked persistent node's value still reaches the file.
        r.unlink("/Preferences/x/0", false);
        r.save(file);

        Registry again = new Registry();
        // Load runs before any node is linked; each PersistentNode linked afterwards takes its
        // value from the loaded data.
        again.load(file);
        for (int i = 0; i < values.length; i++) {
            again.link(new PersistentNode(null, null, ""), "/Preferences/x/" + i);
            Object v = again.resolve("/Preferences/x/" + i).getValue();
            assertEquals(values[i], v);
            // The class is kept as well: Integer 7 stays an Integer rather than another Number,
            // and String.class comes back as a Class.
            assertSame(values[i].getClass(), v.getClass());
        }
        // a saved value its contract refuses leaves the default
        again.unlink("/Preferences/x/1", false);
        // The saved Double 2.5 fails the string contract, so the default "d" is kept.
        again.link(new PersistentNode("d", NodeContract.STRING_CONTRACT, ""), "/Preferences/x/1/");
        assertEquals("d", again.resolve("/Preferences/x/1").getValue());
    }
}
