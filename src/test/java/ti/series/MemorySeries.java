/*
 * Keeps a series in memory for the series tests. Elements are appended to a list under the series
 * lock, and each element ref is just its list position. Indexes keep a list that maps index
 * positions to series positions, filled through setMapping while the base class builds and updates
 * them.
 */
package ti.series;

import java.util.ArrayList;
import java.util.List;

/** A series held in a list, for the tests of the series library. */
class MemorySeries extends AbstractSeries {

    private final List<Object> elements = new ArrayList<>();

    public void addElement(Object element) throws SeriesException {
        AbstractElementRef ref;
        // The add and the ref are made under one lock, so the ref always points at the element
        // just added even if other threads add too. Listeners are notified only after the lock is
        // released.
        synchronized (this) {
            elements.add(element);
            ref = getElementRef(elements.size() - 1);
        }
        notifyAddElement(ref);
    }

    public void flush() {
    }

    protected synchronized long getCount() {
        return elements.size();
    }

    protected AbstractElementRef getElementRef(long position) {
        // Positions outside 0..count-1 give null rather than a ref, for example 5 in a series of
        // five.
        return position >= 0 && position < getCount() ? new Ref(position) : null;
    }

    protected AbstractElementRef verify(ElementRef ref) throws InvalidElementRefException {
        // Only refs made by this series are accepted. A ref from another series, or of another
        // kind, throws with the ref's text.
        if (ref instanceof Ref && ref.getSeries() == this)
            return (Ref) ref;
        throw new InvalidElementRefException(String.valueOf(ref));
    }

    protected AbstractIndex createIndex(IndexSpec is) throws SeriesException {
        return new MapIndex(is);
    }

    private class Ref extends AbstractElementRef {
        private final long position;

        Ref(long position) {
            this.position = position;
        }

        long getPosition() {
            return position;
        }

        Object getElement() {
            synchronized (MemorySeries.this) {
                // Reads under the series lock, since another thread may be appending to the list
                // at the same time.
                return elements.get((int) position);
            }
        }
    }

    /** Index position i holds series position toSeries.get(i). */
    private class MapIndex extends AbstractIndex {
        private List<Long> toSeries; // no initialiser: the super constructor already fills it

        MapIndex(IndexSpec is) throws SeriesException {
            super(is);
        }

        /**
         * Created lazily because the base constructor calls setMapping and getCount before this
         * class's fields exist, while toSeries is still null.
         */
        private List<Long> map() {
            if (toSeries == null)
                toSeries = new ArrayList<>();
            return toSeries;
        }

        protected void setMapping(long seriesPosition, long indexPosition) {
            // Inserts rather than overwrites, so later entries shift up. Mapping series position 6
            // at index 3 turns [0,2,4] into [0,2,4,6].
            map().add((int) indexPosition, seriesPosition);
        }

        public long getCount() {
            return map().size();
        }

        protected long mapSeriesToIndex(long seriesPosition) {
            // The long is boxed to a Long, so indexOf finds it. A series position not in the index
            // gives -1.
            return map().indexOf(seriesPosition);
        }

        protected long mapIndexToSeries(long indexPosition) {
            return indexPosition >= 0 && indexPosition < map().size() ? map().get((int) indexPosition) : -1;
        }
    }
}
