package ti.series;

/**
 * The Series Interface.
 *
 */
public interface Series {
    /**
     * A constant false, so any branch that tests it does not run.
     */
    public static final boolean DEBUG = false;

    /**
     * Add an element to this series.
     * @param element -- the element to add
     * @throws SeriesException
     */
    public void addElement(Object element) throws SeriesException;

    /**
     * Returns the natural order index of this series.
     */
    public Index getNaturalOrderIndex();

    /**
     * Returns the index corresponding to the given index spec.
     */
    public Index getIndex(IndexSpec spec) throws SeriesException;

    /**
     * Flushes any output streams to disk.
     */
    public void flush() throws SeriesException;
    
}
