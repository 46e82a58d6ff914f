package ti.series;

import ti.exceptions.ProgrammingErrorException;

public abstract class ReorderingIndexSpec implements IndexSpec {

    /**
     * @throws SeriesException
     */
    public final long computeIndex(Index index, ElementRef ref) throws SeriesException {
        // Unmatched elements get -1. Matched elements throw, so isBefore is never used by this
        // method.
        if(matched(index.getElement(ref))) {
            throw new ProgrammingErrorException("unimplemented");
        } else {
            return -1;
        }

    }

    /**
     * Implemented by subclasses to decide whether an element belongs in this
     * index.
     */
    public abstract boolean matched(Object val);
    
    public abstract boolean isBefore(Object left, Object right);

}
