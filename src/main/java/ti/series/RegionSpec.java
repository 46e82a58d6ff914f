/*
 * Describes which part of an index a region covers, plus an optional transform for its elements.
 * One of three policy setters picks a strategy, and getFirst and getLast pass the index to that
 * strategy to resolve the bounds. A policy must be set before either call, because the policy
 * field starts as null and dereferencing it would throw NullPointerException. Each setter returns
 * this, so calls can be chained.
 */
package ti.series;

public class RegionSpec implements Cloneable {
    private ElementTransform _elementTransform = null;
    /**
     * Assigned only through setPolicy by the three public setters; a later call replaces the
     * earlier strategy.
     */
    private Policy policy = null;
    
    /**
     * Always reports that the range intersects this region.
     */
    boolean intersects(Index index, ElementRef min, ElementRef max) throws SeriesException {
        return true;
    }
    
    ElementRef getFirst(Index index) throws SeriesException {
        return policy.getFirst(index);
    }

    ElementRef getLast(Index index) throws SeriesException {
        return policy.getLast(index);
    }


    public RegionSpec setElementTransform(ElementTransform elementTransform) {
        this._elementTransform = elementTransform;
        return this;
    }

    public ElementTransform getElementTransform() {
        return this._elementTransform;
    }

    

    public RegionSpec setPolicyNMostRecent(int number) {
        setPolicy(new NMostRecent(number));
        return this;
    }

    public RegionSpec setPolicyNStartingWith(int number, ElementRef elementRef) {
        setPolicy(new NStartingWith(number, elementRef));
        return this;
    }

    public RegionSpec setPolicySelection(ElementRef first, ElementRef last) {
        setPolicy(new Selection(first, last));
        return this;
    }

    private void setPolicy(Policy policy) {
        this.policy = policy;
    }

    /**
     * Region anchored at the end of the index, so it follows new elements as they are appended.
     */
    private class NMostRecent implements Policy {
        private int number;
        private NMostRecent(int number) {
            // A negative count becomes zero, so getFirst and getLast both resolve to the last
            // element.
            if(number < 0)
                number = 0;
            this.number = number;
        }
        public ElementRef getFirst(Index index) throws SeriesException {
            // Steps back number from the last element: with number 3 and last at position 10, this
            // yields position 7, so positions 7 to 10 are covered.
            ElementRef ref = index.getRelative(index.getLast(), -number);
            // A null result from getRelative falls back to the first element, so the region starts
            // at the beginning of the index.
            if(ref == null)
                ref = index.getFirst();
            return ref;
        }
        public ElementRef getLast(Index index) throws SeriesException {
            return index.getLast();
        }
        public String toString() {
            return "[NMostRecent: number=" + number + "]";
        }
    }
    /**
     * Region anchored at a fixed starting element, extending number steps forward from it.
     */
    private class NStartingWith implements Policy {
        private final int number;
        private final ElementRef ref;
        private NStartingWith(int number, ElementRef ref) {
            if(number < 0)
                number = 0;
            this.number = number;
            this.ref = ref;
        }
        public ElementRef getFirst(Index index) throws SeriesException {
            // A zero-step getRelative resolves the stored ref through the given index.
            return index.getRelative(ref, 0);
        }
        public ElementRef getLast(Index index) throws SeriesException {
            // Steps number forward from the start ref; on a null result the region runs to the
            // index's last element.
            ElementRef ref = index.getRelative(this.ref, number);
            if(ref == null)
                ref = index.getLast();
            return ref;
        }
        public String toString() {
            return "[NStartingWith: ref=" + ref + ", number=" + number + "]";
        }
    }
    /**
     * Fixed bounds chosen by the caller, with both ends resolved through zero-step getRelative
     * calls on the index.
     */
    private class Selection implements Policy {

        private final ElementRef first;
        private final ElementRef last;
        private Selection(ElementRef first, ElementRef last) {
            this.first = first;
            this.last = last;
        }
        public ElementRef getFirst(Index index) throws SeriesException {
            return index.getRelative(first, 0);
        }
        public ElementRef getLast(Index index) throws SeriesException {
            return index.getRelative(last, 0);
        }
        public String toString() {
            return "[Selection: first=" + first + ", last=" + last + "]";
        }
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Object.clone copies fields shallowly, so the copy shares the same policy and transform
        // objects; the catch is not reached because the class implements Cloneable.
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "[RegionSpec: "
                + " policy=" + policy
                + "]";
    }
    
    private static interface Policy extends Cloneable {
        public ElementRef getFirst(Index index) throws SeriesException;
        public ElementRef getLast(Index index) throws SeriesException;
    }
}
