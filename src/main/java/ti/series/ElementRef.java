package ti.series;

/**
 * ElementRef is a handle to an element in a series.
 * 
 * 
 */
public interface ElementRef {
    /**
     * A ref belongs to one series, and this returns that series.
     */
    public Series getSeries();
}
