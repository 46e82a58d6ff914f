package ti.chimera.service;

import java.util.Iterator;
import java.util.Vector;

import ti.chimera.Main;
import ti.chimera.Service;
import ti.chimera.esf.sut.ConnectionEvent;
import ti.chimera.esf.sut.ConnectionListener;
import ti.chimera.esf.sut.SUTConnection;
import ti.exceptions.InvalidConnectionStateException;

/**
 * Holds the connections to systems under test that the program made, in the order they were
 * made, and knows which of them are connected.
 */
public class ConnectionManager extends Service {
    private Main main;

    // every connection held, in creation order
    private Vector connections = new Vector();

    // the connected ones, kept up to date by a listener on each connection
    private Vector connected = new Vector();

    private ConnectionListener listener = new ConnectionListener() {
        public void connectionMade(ConnectionEvent ce) {
            synchronized (ConnectionManager.this) {
                if (!connected.contains(ce.getSUTConnection())) {
                    connected.add(ce.getSUTConnection());
                }
            }
        }

        public void connectionLost(ConnectionEvent ce) {
            synchronized (ConnectionManager.this) {
                connected.remove(ce.getSUTConnection());
            }
        }
    };

    public ConnectionManager(Main main) {
        super("esf connection mgr");
        this.main = main;
    }

    /**
     * Adds a new connection after the others; one that connected as it was made is held as
     * connected.
     */
    public synchronized void addConnection(SUTConnection conn) {
        connections.add(conn);
        conn.addConnectionListener(listener);
        if (conn.isConnected()) {
            connected.add(conn);
        }
    }

    /**
     * Forgets a connection; the caller disconnects and disposes of it.  The listener is removed
     * outside this manager's lock, since the connection holds its listener lock while the
     * listener takes this one.
     */
    public void removeConnection(SUTConnection conn) {
        conn.removeConnectionListener(listener);
        synchronized (this) {
            connections.remove(conn);
            connected.remove(conn);
        }
    }

    /**
     * Returns the connection of that name, or <code>null</code>.
     */
    public synchronized SUTConnection getConnection(String name) {
        for (int i = 0; i < connections.size(); i++) {
            SUTConnection conn = (SUTConnection) connections.get(i);
            if (conn.getName().equals(name)) {
                return conn;
            }
        }
        return null;
    }

    /**
     * Iterates over a snapshot of every connection held, connected or not, in creation order.
     */
    public synchronized Iterator getAllConnections() {
        return new Vector(connections).iterator();
    }

    /**
     * Iterates over a snapshot of the connected connections, in creation order.
     */
    public synchronized Iterator getConnections() {
        Vector v = new Vector();
        for (int i = 0; i < connections.size(); i++) {
            if (connected.contains(connections.get(i))) {
                v.add(connections.get(i));
            }
        }
        return v.iterator();
    }

    /**
     * Disconnects the named connection.  One that is unknown, already down, or going down on
     * another thread is left as it is.
     */
    public void deactivateConnection(String name) {
        SUTConnection conn;
        synchronized (this) {
            conn = getConnection(name);
            if (conn == null || !connected.contains(conn)) {
                return;
            }
        }
        try {
            conn.disconnect();
        } catch (InvalidConnectionStateException e) {
            // it went down meanwhile
        } catch (Throwable t) {
            main.warning("ConnectionManager", "cannot disconnect " + name + ": " + t);
        }
    }
}
