/*
 * Checks that SwingWorker.run returns only after its task ends and rethrows the very exception the
 * task threw. Both hold whether run is called from a plain thread or from the event dispatch
 * thread.
 */
package ti.chimera.service;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class SwingWorkerTest {

    private final SwingWorker worker = new SwingWorker();

    // Returns after the task, which needs the event thread on the way (so that thread must
    // not be blocked while it waits), and rethrows what the task threw.
    private void runAndCheck() throws Throwable {
        AtomicBoolean done = new AtomicBoolean();
        worker.run(() -> {
            try {
                Thread.sleep(100);
                // EventQueue.invokeAndWait throws an Error when called on the event thread, so the
                // task must run on another thread even when run is called from there.
                EventQueue.invokeAndWait(() -> { });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            done.set(true);
        }, "test task");
        assertTrue(done.get());
        IllegalStateException boom = new IllegalStateException("boom");
        Throwable t = assertThrows(IllegalStateException.class,
            () -> worker.run(() -> { throw boom; }, "failing task"));
        // assertSame shows that the task's own exception object is rethrown, not a wrapper.
        assertSame(boom, t);
    }

    @Test
    void runFromAPlainThread() throws Throwable {
        runAndCheck();
    }

    @Test
    void runFromTheEventThread() throws Throwable {
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    runAndCheck();
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            });
        } catch (InvocationTargetException e) {
            // The AssertionError thrown on the event thread arrives wrapped, so its cause is
            // rethrown as the test's own failure.
            throw e.getCause();
        }
    }
}
