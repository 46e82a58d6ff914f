/*
 * SeriesException for a bad element reference; every message begins with the class name.
 */
package ti.series;

/**
 * InvalidElementRefException
 * 
 */
public class InvalidElementRefException extends SeriesException {

    /**
     * @param s --
     */
    public InvalidElementRefException(String s) {
        // For example, "x" becomes "InvalidElementRefException-->x".
        super("InvalidElementRefException-->" + s);
    }
    public InvalidElementRefException() {
        super("InvalidElementRefException");
    }

}
