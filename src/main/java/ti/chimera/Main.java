package ti.chimera;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import ti.chimera.esf.ESFRoutingPlugin;
import ti.chimera.esf.LadderPrimitiveRowFactory;
import ti.chimera.esf.ObservableRowFactory;
import ti.chimera.esf.PrimitiveRowFactory;
import ti.chimera.esf.event.EventSeries;
import ti.chimera.esf.event.ObservableEvent;
import ti.chimera.esf.event.Primitive;
import ti.chimera.esf.sut.SUTConnection;
import ti.chimera.pref.PreferencesEditor;
import ti.chimera.registry.NodeContract;
import ti.chimera.registry.PersistentNode;
import ti.chimera.service.ChartFactoryService;
import ti.chimera.service.ChartViewService;
import ti.chimera.service.ConnectionManager;
import ti.chimera.service.MDMService;
import ti.chimera.service.PrimitiveView;
import ti.chimera.service.Prompt;
import ti.chimera.service.RoutingService;
import ti.chimera.service.SwingWorker;
import ti.series.Series;
import ti.swing.series.SeriesViewComponent;

/**
 * The program: builds the {@link Registry}, loads the saved preferences, registers the
 * services and opens the main window.
 * <p>
 * The preferences file is <code>.test-harness.properties</code> in the user's home directory,
 * unless the system property <code>prefs.file</code> names another.  The system property
 * <code>debug</code> sets the highest level of debug message printed (unset: none).
 * </p>
 */
public class Main {

    private Registry registry;
    private File prefsFile;
    private boolean shuttingDown;
    private JFrame frame;

    // the connections held at the last exit, a line "<class>:<name>" each
    private static final String CONNECTIONS = "/Main/connections";

    /**
     * Starts the program and opens its window.
     *
     * @param args <code>args[0]</code>, when given, is the path of a recorded event log
     */
    public static void main(final String[] args) {
        final Main main = new Main();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                main.openWindow(args);
            }
        });
    }

    /**
     * Builds the registry, loads the saved preferences, registers the services and makes again
     * the connections held at the last exit, but opens no window.
     */
    public Main() {
        registry = new Registry();
        prefsFile = new File(System.getProperty("prefs.file",
            System.getProperty("user.home") + File.separator + ".test-harness.properties"));
        try {
            registry.load(prefsFile);
        } catch (IOException e) {
            error("Main", "cannot load the preferences from " + prefsFile + ": " + e);
        }
        // The services, in this order: "prompt", "swing worker", "primitive view",
        // "esf routing", "esf connection mgr", "chart factory", "chart view", "mdm".
        registry.registerService(new Prompt(this));
        registry.registerService(new SwingWorker());
        registry.registerService(new PrimitiveView());
        new ESFRoutingPlugin(this);
        registry.registerService(new ConnectionManager(this));
        registry.registerService(new ChartFactoryService());
        registry.registerService(new ChartViewService(this));
        registry.registerService(new MDMService(this));
        try {
            registry.link(new PersistentNode("", NodeContract.STRING_CONTRACT,
                "the connections held at the last exit"), CONNECTIONS);
            StringTokenizer lines = new StringTokenizer((String) registry.resolve(CONNECTIONS).getValue(), "\n");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                int colon = line.indexOf(':');
                addConnection(Class.forName(line.substring(0, colon)), line.substring(colon + 1));
            }
        } catch (Exception e) {
            error("Main", "cannot make again the connections of the last exit: " + e);
        }
    }

    /**
     * Opens the main window.  Call on the event thread.
     */
    protected void openWindow(String[] args) {
        JTabbedPane tabs = new JTabbedPane();
        try {
            // the live event log, or the recorded one args[0] names
            Series series = ((RoutingService) registry.getService("esf routing")).getSeries();
            if (args.length > 0) {
                if (!new File(args[0]).exists())
                    throw new FileNotFoundException(args[0]);
                series = new EventSeries(args[0]);
            }
            SeriesViewComponent log = new SeriesViewComponent(this);
            PrimitiveRowFactory primitiveRowFactory = new PrimitiveRowFactory(this, log);
            primitiveRowFactory.setPrimBgColor(Color.white);
            log.registerRowFactory(Primitive.class, primitiveRowFactory);
            log.registerRowFactory(ObservableEvent.class, new ObservableRowFactory(this, log));
            log.setIndex(series.getNaturalOrderIndex());
            tabs.add("Log", log);
            SeriesViewComponent ladder = new SeriesViewComponent(this);
            ladder.registerRowFactory(Primitive.class, new LadderPrimitiveRowFactory(this, ladder));
            ladder.setIndex(series.getNaturalOrderIndex());
            tabs.add("Ladder", ladder);
        } catch (Exception e) {
            fatalError("cannot show the event log: " + e);
        }
        // made after the views, which need no display: a test builds them without one
        frame = new JFrame("Test Harness");

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem prefs = new JMenuItem("Preferences\u2026");
        prefs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPreferences("/Preferences");
            }
        });
        fileMenu.add(prefs);
        fileMenu.addSeparator();
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        fileMenu.add(exit);
        menuBar.add(fileMenu);
        menuBar.add(connectionsMenu());

        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(tabs);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        frame.setSize(900, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Opens the preferences editor on the nodes under a registry path.
     */
    public void showPreferences(String path) {
        new PreferencesEditor(frame, registry, path).setVisible(true);
    }

    /**
     * The "Connections" menu: New…, then Connect, Disconnect, Settings… and Remove for each
     * connection the connection manager holds.  It is filled anew each time it opens.
     */
    private JMenu connectionsMenu() {
        final JMenu menu = new JMenu("Connections");
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                menu.removeAll();
                JMenuItem add = new JMenuItem("New\u2026");
                add.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        newConnection();
                    }
                });
                menu.add(add);
                ConnectionManager cm = (ConnectionManager) registry.getService("esf connection mgr");
                Vector up = new Vector();
                for (Iterator i = cm.getConnections(); i.hasNext();)
                    up.add(i.next());
                Iterator i = cm.getAllConnections();
                if (i.hasNext())
                    menu.addSeparator();
                while (i.hasNext()) {
                    SUTConnection conn = (SUTConnection) i.next();
                    boolean connected = up.contains(conn);
                    JMenu sub = new JMenu(conn.getName() + (connected ? " (connected)" : ""));
                    sub.add(connectionItem("Connect", conn)).setEnabled(!connected);
                    sub.add(connectionItem("Disconnect", conn)).setEnabled(connected);
                    sub.add(connectionItem("Settings\u2026", conn));
                    sub.add(connectionItem("Remove", conn));
                    menu.add(sub);
                }
            }
            public void menuDeselected(MenuEvent e) {}
            public void menuCanceled(MenuEvent e) {}
        });
        return menu;
    }

    /**
     * A menu item acting on one connection.  Connect, Disconnect and Remove run off the event
     * thread; what fails is shown, and a failed connect leaves the connection disconnected.
     */
    private JMenuItem connectionItem(final String action, final SUTConnection conn) {
        JMenuItem item = new JMenuItem(action);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (action.startsWith("Settings")) {
                    showPreferences("/Preferences/ESF/Connections/" + conn.getName());
                    return;
                }
                new Thread(action + " " + conn.getName()) {
                    public void run() {
                        ConnectionManager cm = (ConnectionManager) registry.getService("esf connection mgr");
                        try {
                            if (action.equals("Connect")) {
                                conn.connect();
                            } else {
                                cm.deactivateConnection(conn.getName());
                                if (action.equals("Remove")) {
                                    cm.removeConnection(conn);
                                    conn.dispose();
                                }
                            }
                        } catch (Throwable t) {
                            ((Prompt) registry.getService("prompt")).showErrorMessage(
                                action + " " + conn.getName() + " failed: " + t);
                        }
                    }
                }.start();
            }
        });
        return item;
    }

    /**
     * Asks for a connection type and name, and adds that connection.
     */
    private void newConnection() {
        JComboBox type = new JComboBox(SUTConnection.SUT_CONNECTION_NAMES);
        JTextField name = new JTextField(20);
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel("Type:"));
        panel.add(type);
        panel.add(new JLabel("Name:"));
        panel.add(name);
        if (JOptionPane.showConfirmDialog(frame, panel, "New connection",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        String n = name.getText().trim();
        ConnectionManager cm = (ConnectionManager) registry.getService("esf connection mgr");
        Prompt prompt = (Prompt) registry.getService("prompt");
        // a second object of the same name would share, and on finalization unlink, the
        // first one's preferences
        if (n.length() == 0 || n.indexOf('/') >= 0 || cm.getConnection(n) != null) {
            prompt.showErrorMessage("\"" + n + "\" is empty, holds a '/' or is taken.");
            return;
        }
        addConnection(SUTConnection.SUT_CONNECTION_TYPES[type.getSelectedIndex()], n);
    }

    /**
     * Builds a connection of a type with its <code>(Main, String)</code> constructor and hands
     * it to the connection manager; a failure is shown.
     */
    private void addConnection(Class type, String n) {
        ConnectionManager cm = (ConnectionManager) registry.getService("esf connection mgr");
        Prompt prompt = (Prompt) registry.getService("prompt");
        try {
            cm.addConnection((SUTConnection) type.getConstructor(new Class[] {Main.class, String.class})
                .newInstance(new Object[] {this, n}));
        } catch (InvocationTargetException e) {
            prompt.showErrorMessage("cannot make " + n + ": " + e.getTargetException());
        } catch (Exception e) {
            prompt.showErrorMessage("cannot make " + n + ": " + e);
        }
    }

    /**
     * Shuts the program down with exit status 0.
     */
    public void exit() {
        synchronized (this) {
            shuttingDown = true;
        }
        shutdown(0);
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Prints a message if <code>level</code> is at most the system property <code>debug</code>.
     */
    public void debug(int level, String msg) {
        Integer max = Integer.getInteger("debug");
        if (max != null && level <= max.intValue())
            System.err.println("debug: " + msg);
    }

    public void error(String msg) {
        System.err.println("error: " + msg);
    }

    public void error(String source, String msg) {
        System.err.println("error: " + source + ": " + msg);
    }

    public void warning(String source, String msg) {
        System.err.println("warning: " + source + ": " + msg);
    }

    /**
     * Reports an error the program cannot go on after: shows it through the "prompt" service,
     * then shuts the program down with exit status 1.  Both run on a thread of its own, because
     * callers often hold a connection's lock; this method returns at once.  A fatal error
     * during the shutdown is only printed.
     */
    public void fatalError(final String msg) {
        System.err.println("fatal error: " + msg);
        synchronized (this) {
            if (shuttingDown)
                return;
            shuttingDown = true;
        }
        new Thread("shutdown") {
            public void run() {
                final Prompt prompt = (Prompt) registry.getService("prompt");
                try {
                    // on the event thread the dialog is modal, so this waits until it is closed
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            prompt.showErrorMessage(msg);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                shutdown(1);
            }
        }.start();
    }

    /**
     * Saves the preferences and exits with <code>status</code>.
     */
    protected void shutdown(int status) {
        // Every connection is disconnected here, before the preferences are saved.
        ConnectionManager cm = (ConnectionManager) registry.getService("esf connection mgr");
        for (Iterator i = cm.getConnections(); i.hasNext();)
            cm.deactivateConnection(((SUTConnection) i.next()).getName());
        savePreferences();
        System.exit(status);
    }

    /**
     * Saves the values of the persistent nodes, with the connections held, to the preferences
     * file.
     */
    public void savePreferences() {
        StringBuffer held = new StringBuffer();
        ConnectionManager cm = (ConnectionManager) registry.getService("esf connection mgr");
        for (Iterator i = cm.getAllConnections(); i.hasNext();) {
            SUTConnection conn = (SUTConnection) i.next();
            held.append(conn.getClass().getName()).append(':').append(conn.getName()).append('\n');
        }
        try {
            registry.resolve(CONNECTIONS).setValue(held.toString());
            registry.save(prefsFile);
        } catch (Exception e) {
            error("Main", "cannot save the preferences to " + prefsFile + ": " + e);
        }
    }
}
