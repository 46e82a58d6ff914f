package ti.series;

/**
 * IndexSpec allows implementers of Series to define a natural ordering over its
 * elements and also the order over the subset of IndexSpec that actually
 * represent a particular index.
 * 
 * Generally implementers should extend FilteringIndexSpec, but this interface
 * can be implemented if you want to exercise total control over the index order.
 * 
 */
public interface IndexSpec {
    /**
     * Get the natural order index for the given series. Returns -1 if the index
     * should exclude the given element.
     * 
     * @param index --
     * @param ref --
     */
    public long computeIndex(Index index, ElementRef ref) throws SeriesException;
}
