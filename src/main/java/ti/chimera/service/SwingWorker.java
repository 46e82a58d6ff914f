package ti.chimera.service;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;

import ti.chimera.Service;

/**
 * The "swing worker" service: runs a task and returns when it has finished.  On the event
 * thread the task runs on a thread of its own while the event thread goes on handling events,
 * so the windows keep repainting and the task may use the "prompt" service.
 */
public class SwingWorker extends Service {

    public SwingWorker() {
        super("swing worker");
    }

    /**
     * Runs the task and returns when it has finished.
     *
     * @param task the task
     * @param description what the task does; names its thread
     * @throws Throwable what the task threw
     */
    public void run(final Runnable task, final String description) throws Throwable {
        if (!EventQueue.isDispatchThread()) {
            task.run();
            return;
        }
        final Throwable[] thrown = new Throwable[1];
        final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // The thread is started from inside the loop, so it cannot exit the loop before it is
        // entered.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Thread(description) {
                    public void run() {
                        try {
                            task.run();
                        } catch (Throwable t) {
                            thrown[0] = t;
                        } finally {
                            loop.exit();
                        }
                    }
                }.start();
            }
        });
        loop.enter();
        if (thrown[0] != null)
            throw thrown[0];
    }
}
