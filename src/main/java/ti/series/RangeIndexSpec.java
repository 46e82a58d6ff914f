package ti.series;

/**
 * RangeIndexSpec defines an open-ended index for implicitly open-ended index in
 * natural index order. As elements are added to the series after the specified
 * first range, this index will consider them from the natural order until some
 * element matching the last range spec has been added to the series.
 * 
 * For example, after element X is added that matches the last range spec, this
 * index spec will no longer consider any elements.
 * 
 * 
 */
public class RangeIndexSpec extends FilteringIndexSpec {
    private ElementRef first;
    private ElementRef last;
    /**
     * Becomes false for good once an element past last is seen or closeRange is called. From then
     * on every element is rejected.
     */
    private boolean open = true;
    /**
     * Constructs an open-ended range that starts at the given first element.
     * 
     * @param first --
     */
    public RangeIndexSpec(ElementRef first) {
        this(first, null);
    }

    /**
     * Constructs a range that covers the given first element up to and
     * including the last. filters out elements that are outside the range.
     * 
     * @param first --
     * @param last --
     */
    public RangeIndexSpec(ElementRef first, ElementRef last) {
        this.first = first;
        this.last = last;
    }

    /**
     * @see ti.series.FilteringIndexSpec#matched(ti.series.Index, ti.series.ElementRef)
     */
    public boolean matched(Index index, ElementRef ref) throws SeriesException {
        if (open) {
            // Distances are always measured in the series' natural order, whichever index was
            // passed in.
            index = index.getSeries().getNaturalOrderIndex();
            // When no first element was given, first is fixed to the natural first element on the
            // first call and kept after that.
            if(first == null)
                first = index.getFirst();
            // Elements before first are rejected; first itself is in the range.
            if (index.getDistance(first, ref) < 0)
                return false;
            // Seeing an element past last closes the range. This makes matched stateful, so the
            // order of calls decides which later elements are accepted.
            if (last != null && index.getDistance(ref, last) < 0) {
                open = false;
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tell this RangeIndexSpec that a significant end point has benn reached,
     * so all subsequent additions to this series should be ignored.
     */
    public void closeRange() {
        open = false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Since first may be filled in lazily by matched, the hash of a spec built without first
        // changes after its first call. The open flag is left out here but counts in equals.
        return (first != null ? first.hashCode() : 0) ^ (last != null ? last.hashCode() : 0);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj instanceof RangeIndexSpec) {
            RangeIndexSpec other = (RangeIndexSpec) obj;
            if (other == this)
                return true;
            return (first == null ? other.first == null : first.equals(other.first))
                    && (last == null ? other.last == null : last.equals(other.last))
                    && open == other.open;
        }
        return false;
    }

}
