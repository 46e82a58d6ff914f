package ti.chimera;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ti.chimera.esf.ESFRoutingPlugin;
import ti.chimera.esf.LadderPrimitiveRowFactory;
import ti.chimera.esf.ObservableRowFactory;
import ti.chimera.esf.PrimitiveRowFactory;
import ti.chimera.esf.event.EventSeries;
import ti.chimera.esf.event.ObservableEvent;
import ti.chimera.esf.event.Primitive;
import ti.chimera.pref.PreferencesEditor;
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
     * Builds the registry, loads the saved preferences and registers the services, but opens
     * no window.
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
    }

    /**
     * Opens the main window.  Call on the event thread.
     */
    protected void openWindow(String[] args) {
        frame = new JFrame("Test Harness");
        JTabbedPane tabs = new JTabbedPane();
        try {
            // the live event log, or the recorded one args[0] names
            Series series = ((RoutingService) registry.getService("esf routing")).getSeries();
            if (args.length > 0)
                series = new EventSeries(args[0]);
            SeriesViewComponent log = new SeriesViewComponent(this);
            log.registerRowFactory(Primitive.class, new PrimitiveRowFactory(this, log));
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
        // The "Connections" menu is added to menuBar here.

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
        savePreferences();
        System.exit(status);
    }

    /**
     * Saves the values of the persistent nodes to the preferences file.
     */
    public void savePreferences() {
        try {
            registry.save(prefsFile);
        } catch (IOException e) {
            error("Main", "cannot save the preferences to " + prefsFile + ": " + e);
        }
    }
}
