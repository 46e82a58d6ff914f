package ti.chimera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import ti.chimera.registry.Node;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.NodeSubscriber;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;

/**
 * A tree of {@link Node}s addressed by absolute, <code>/</code> separated paths (a trailing
 * <code>/</code> is ignored), and the services of the program by name.
 * <p>
 * The values of {@link PersistentNode}s are kept in a table of saved values, which is loaded
 * from and saved to the preferences file.  A persistent node linked at a path with a saved
 * value that its contract accepts takes that value.
 * </p>
 */
public class Registry {

    // path -> Node
    private Hashtable nodes = new Hashtable();
    // directory path ("" is the root) -> Vector of child names, in link order
    private Hashtable dirs = new Hashtable();
    // subscriber -> Node
    private Hashtable subscriptions = new Hashtable();
    // service name -> Service
    private Hashtable services = new Hashtable();
    // path -> saved value of a persistent node
    private Hashtable saved = new Hashtable();

    public Registry() {
        dirs.put("", new Vector());
    }

    /**
     * Returns the path without its trailing <code>/</code>.
     */
    private static String normalize(String path) throws RegistryException {
        if (path == null || !path.startsWith("/"))
            throw new RegistryException("not an absolute path: " + path);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * Links a node at a path, making the missing directories above it.
     *
     * @throws RegistryException if something is already linked at the path
     */
    public void link(Node node, String path) throws RegistryException {
        path = normalize(path);
        synchronized (this) {
            if (path.length() == 0 || nodes.containsKey(path) || dirs.containsKey(path))
                throw new RegistryException("already linked: " + path);
            int slash = path.lastIndexOf('/');
            String dir = path.substring(0, slash);
            if (nodes.containsKey(dir))
                throw new RegistryException("not a directory: " + dir);
            makeDir(dir);
            ((Vector) dirs.get(dir)).add(path.substring(slash + 1));
            nodes.put(path, node);
            if (node instanceof PersistentNode) {
                Object value = saved.get(path);
                NodeContract contract = node.getContract();
                if (value != null && (contract == null || contract.accepts(value)))
                    node.setValue(value);
            }
        }
    }

    private void makeDir(String dir) {
        if (dirs.containsKey(dir))
            return;
        int slash = dir.lastIndexOf('/');
        String parent = dir.substring(0, slash);
        makeDir(parent);
        ((Vector) dirs.get(parent)).add(dir.substring(slash + 1));
        dirs.put(dir, new Vector());
    }

    /**
     * Returns the node linked at a path.
     *
     * @throws RegistryException if no node is linked there
     */
    public synchronized Node resolve(String path) throws RegistryException {
        Node node = (Node) nodes.get(normalize(path));
        if (node == null)
            throw new RegistryException("no node at " + path);
        return node;
    }

    /**
     * Returns true if a node or a directory exists at the path.
     */
    public synchronized boolean exists(String path) {
        try {
            path = normalize(path);
        } catch (RegistryException e) {
            return false;
        }
        return nodes.containsKey(path) || dirs.containsKey(path);
    }

    /**
     * Returns the names of the children of a directory in the order they were linked, each
     * directory's name followed by <code>/</code>.  A path that is no directory has none.
     */
    public synchronized String[] list(String path) throws RegistryException {
        path = normalize(path);
        Vector children = (Vector) dirs.get(path);
        if (children == null)
            return new String[0];
        String[] result = new String[children.size()];
        for (int i = 0; i < result.length; i++) {
            String name = (String) children.get(i);
            result[i] = dirs.containsKey(path + "/" + name) ? name + "/" : name;
        }
        return result;
    }

    /**
     * Unlinks the node or directory at a path; a directory with children only when
     * <code>recursive</code>.  A missing path is ignored.  The saved values of persistent nodes
     * are kept, so a node linked there again gets its value back.
     */
    public synchronized void unlink(String path, boolean recursive) throws RegistryException {
        path = normalize(path);
        if (nodes.containsKey(path)) {
            keep(path, (Node) nodes.remove(path));
        } else if (dirs.containsKey(path) && path.length() > 0) {
            String[] children = list(path);
            if (children.length > 0 && !recursive)
                throw new RegistryException("directory not empty: " + path);
            for (int i = 0; i < children.length; i++)
                unlink(path + "/" + children[i], true);
            dirs.remove(path);
        } else {
            return;
        }
        int slash = path.lastIndexOf('/');
        ((Vector) dirs.get(path.substring(0, slash))).remove(path.substring(slash + 1));
    }

    // keeps the value of a persistent node in the table of saved values
    private void keep(String path, Node node) {
        if (node instanceof PersistentNode && node.getValue() != null)
            saved.put(path, node.getValue());
    }

    /**
     * Publishes the node's current value to the subscriber at once, on the calling thread, and
     * then each value set on the node.
     *
     * @param contract the values the subscriber wants; others are not published to it.  May
     *    be <code>null</code>.
     * @throws RegistryException if no node is linked at the path
     */
    public void subscribeToValue(String path, NodeContract contract, NodeSubscriber subscriber)
        throws RegistryException {
        Node node = resolve(path);
        subscriptions.put(subscriber, node);
        node.subscribe(subscriber, contract);
    }

    /**
     * Stops publishing to the subscriber.  An unknown subscriber is ignored.
     */
    public void unsubscribeFromValue(NodeSubscriber subscriber) {
        Node node = (Node) subscriptions.remove(subscriber);
        if (node != null)
            node.unsubscribe(subscriber);
    }

    /**
     * Registers a service under its name.
     */
    public synchronized void registerService(Service service) {
        services.put(service.getName(), service);
    }

    /**
     * Returns the service registered under the name, or <code>null</code>.
     */
    public synchronized Service getService(String name) {
        return (Service) services.get(name);
    }

    /**
     * Loads saved values from a preferences file.  A missing file gives none; an unreadable
     * entry, or one whose class no longer exists, is skipped.
     */
    public synchronized void load(File file) throws IOException {
        if (!file.exists())
            return;
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
            String path = (String) e.nextElement();
            Object value = decode(props.getProperty(path));
            if (value != null)
                saved.put(path, value);
        }
    }

    /**
     * Saves the values of the linked persistent nodes, and the saved values of those not
     * linked now, to a preferences file.
     */
    public synchronized void save(File file) throws IOException {
        for (Iterator it = nodes.keySet().iterator(); it.hasNext(); ) {
            String path = (String) it.next();
            keep(path, (Node) nodes.get(path));
        }
        Properties props = new Properties();
        for (Iterator it = saved.keySet().iterator(); it.hasNext(); ) {
            String path = (String) it.next();
            String text = encode(saved.get(path));
            if (text != null)
                props.setProperty(path, text);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, "Test Harness preferences");
        } finally {
            out.close();
        }
    }

    // A saved value is written as "<class>:<text>", so it comes back with its exact class.
    private static String encode(Object value) {
        if (value instanceof Class)
            return "Class:" + ((Class) value).getName();
        if (value instanceof Boolean || value instanceof Integer || value instanceof Double
            || value instanceof String)
            return value.getClass().getName().substring("java.lang.".length()) + ":" + value;
        return null;
    }

    private static Object decode(String text) {
        int colon = text.indexOf(':');
        if (colon < 0)
            return null;
        String type = text.substring(0, colon);
        String s = text.substring(colon + 1);
        try {
            if (type.equals("Boolean"))
                return Boolean.valueOf(s);
            if (type.equals("Integer"))
                return Integer.valueOf(s);
            if (type.equals("Double"))
                return Double.valueOf(s);
            if (type.equals("String"))
                return s;
            if (type.equals("Class"))
                return Class.forName(s);
        } catch (NumberFormatException e) {
        } catch (ClassNotFoundException e) {
        }
        return null;
    }
}
