package ti.chimera;

import java.io.File;
import java.io.IOException;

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

    /**
     * Starts the program.
     */
    public static void main(String[] args) {
        Main main = new Main();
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
     * Reports an error the program cannot go on after, and shuts the program down with exit
     * status 1.  The shutdown runs on a thread of its own, because callers often hold a
     * connection's lock; this method returns at once.  A fatal error during the shutdown is
     * only printed.
     */
    public void fatalError(String msg) {
        System.err.println("fatal error: " + msg);
        synchronized (this) {
            if (shuttingDown)
                return;
            shuttingDown = true;
        }
        new Thread("shutdown") {
            public void run() {
                shutdown(1);
            }
        }.start();
    }

    /**
     * Saves the preferences and exits with <code>status</code>.
     */
    protected void shutdown(int status) {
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
