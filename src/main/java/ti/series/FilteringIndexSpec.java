package ti.series;

/**
 *@see IndexSpec
 */
public abstract class FilteringIndexSpec implements IndexSpec {
    /**
     * @throws SeriesException
     */
    public final long computeIndex(Index index, ElementRef ref) throws SeriesException {
        // A matched element is placed at the current count, meaning it goes at the end. With 5
        // elements already present it gets 5. Unmatched elements get -1, which tells IndexSpec to
        // exclude them.
        return matched(index, ref) ? index.getCount() : -1;
    }

    /**
     * Default implementation calls
     * <code>{@link #matched(Object)}(index.getElement(ref))</code>.
     */
    public boolean matched(Index index, ElementRef ref) throws SeriesException {
        return matched(index.getElement(ref));
    }

    /**
     * By default all elements are matched, unless subclass overrides the method
     * to provide filtering capabilities.
     * @see IndexSpec#computeIndex(Index, ElementRef)
     */
    public boolean matched(Object element) {
        // Subclasses override this one-argument form to filter by value alone.
        return true;
    }

}
