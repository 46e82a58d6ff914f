/*
 * Checked base exception of the series package, carrying only a message.
 */
package ti.series;

public class SeriesException extends Exception {
    /**
     * @param msg --
     */
    public SeriesException(String msg) {
        super(msg);
    }
}
