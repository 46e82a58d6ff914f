/*
 * Wraps an IOException as a SeriesException whose message starts with "disk error: " and keeps the
 * cause for getTarget. A printed stack trace shows the wrapped exception's trace between separator
 * lines, then this exception's own.
 */
package ti.series;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

class DiskStoreException extends SeriesException {
    private IOException e;
    /**
     * @param e -- the underlying disk error
     */
    DiskStoreException(IOException e) {
        // The message is built before this() runs, so the helper must be static, and e can only be
        // assigned afterwards.
        this("disk error: " + _getMessage(e));
        this.e = e;
    }

    private static String _getMessage(IOException e) {
        String msg = e.getMessage();
        // An exception without a message falls back to its full stack trace text.
        if (msg == null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            msg = sw.toString();
        }
        return msg;
    }

    DiskStoreException(String msg) {
        super(msg);
    }

    public Exception getTarget() {
        return e;
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream ps) {
        printStackTrace(new PrintWriter(new OutputStreamWriter(ps)));
    }

    public void printStackTrace(PrintWriter pw) {
        if (e != null) {
            pw.println("--- Target Exception: ------------------");
            e.printStackTrace(pw);
            pw.println("----------------------------------------");
        }
        super.printStackTrace(pw);
        // The PrintStream overload wraps the stream in a new buffered writer, so without this
        // flush its output could stay unwritten.
        pw.flush();
    }

}
