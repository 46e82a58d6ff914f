package ti.chimera.service;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import ti.chimera.Main;
import ti.chimera.Service;

/**
 * The "prompt" service: tells the user of errors, warnings and news in dialogs, and shows the
 * progress of long tasks in a small window.
 * <p>
 * Callable from any thread.  On the event thread a message dialog is modal and the call
 * returns when it is closed; from another thread the dialog is handed to the event thread and
 * the call returns at once, so a caller that holds a lock the event thread waits for cannot
 * deadlock.  Without a display (headless) messages are printed instead.
 * </p>
 */
public class Prompt extends Service {

    private Main main;

    public Prompt(Main main) {
        super("prompt");
        this.main = main;
    }

    public void showErrorMessage(String msg) {
        showMessage(msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void showWarningMessage(String msg) {
        showMessage(msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public void showInfoMessage(String msg) {
        showMessage(msg, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    private void showMessage(final String msg, final String title, final int type) {
        if (GraphicsEnvironment.isHeadless()) {
            main.warning("prompt", title + ": " + msg);
            return;
        }
        Runnable show = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, msg, title, type);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            SwingUtilities.invokeLater(show);
    }

    /**
     * Opens a small window with a progress bar.
     *
     * @param title what is in progress
     */
    public Progress showProgress(String title) {
        return new Progress(title);
    }

    /**
     * The progress of a task, shown in a small window until {@link #dispose()}.  Starts with the
     * range 0 to 100 and the value 0.
     */
    public static class Progress {

        private int min = 0;
        private int max = 100;
        private int value = 0;
        private boolean disposed;
        private JWindow window;
        private JProgressBar bar;

        Progress(final String title) {
            if (GraphicsEnvironment.isHeadless())
                return;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    synchronized (Progress.this) {
                        if (disposed)
                            return;
                        bar = new JProgressBar(min, max);
                        bar.setValue(value);
                        JPanel panel = new JPanel(new BorderLayout(0, 6));
                        panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createRaisedBevelBorder(),
                            BorderFactory.createEmptyBorder(10, 10, 10, 10)));
                        panel.add(new JLabel(title), BorderLayout.NORTH);
                        panel.add(bar, BorderLayout.CENTER);
                        window = new JWindow();
                        window.getContentPane().add(panel);
                        window.setSize(320, 70);
                        window.setLocationRelativeTo(null);
                        window.setVisible(true);
                    }
                }
            });
        }

        public synchronized void setRange(int min, int max) {
            this.min = min;
            this.max = max;
            value = min;
            update();
        }

        public synchronized int getValue() {
            return value;
        }

        public synchronized void setValue(int value) {
            this.value = value;
            update();
        }

        /**
         * Closes the window.  May be called more than once.
         */
        public synchronized void dispose() {
            disposed = true;
            update();
        }

        // shows the state on the event thread
        private void update() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    synchronized (Progress.this) {
                        if (window == null)
                            return;
                        if (disposed) {
                            window.dispose();
                            window = null;
                        } else {
                            bar.setMinimum(min);
                            bar.setMaximum(max);
                            bar.setValue(value);
                        }
                    }
                }
            });
        }
    }
}
