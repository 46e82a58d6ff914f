package ti.series;

import java.util.Iterator;
import java.util.List;

/**
 * Index allows access to elements in a series.
 * 
 * In addition to pure random access by value, it allows access by relative index
 * to the current element.
 * 
 * It also allows for attachment of Region objects (See Region)
 * 
 */
public interface Index {

    /**
     * Returns the Series on which this Index was requested.
     */
    public Series getSeries();

    /**
     * @return Returns the first element in the index.
     * @throws SeriesException
     */
    public ElementRef getFirst() throws SeriesException;

    /**
     * @return Returns the last element in the index.
     * @throws SeriesException
     */
    public ElementRef getLast() throws SeriesException;

    /**
     * @param ref
     * @param count
     * @return Returns the element that is count steps away.
     * @throws InvalidElementRefException
     * @throws SeriesException
     */
    public ElementRef getRelative(ElementRef ref, int count) throws SeriesException,
            InvalidElementRefException;

    /**
     * @return Returns the total number of elements in the index.
     * @throws SeriesException
     */
    public long getCount() throws SeriesException;

    /**
     * Returns a hopefully efficient way of determining the distance of two
     * elements in the index.
     */
    public long getDistance(ElementRef ref1, ElementRef ref2) throws InvalidElementRefException,
            SeriesException;

    /**
     * @param ref
     * @return Returns the value corresponding to the element.
     * @throws InvalidElementRefException
     * @throws SeriesException
     */
    public Object getElement(ElementRef ref) throws InvalidElementRefException, SeriesException;

    /**
     * Update the given region.
     * 
     * @param region
     * @param elementRefList
     * @param elementList
     * @throws SeriesException
     */
    public void refresh(Region region, List elementRefList, List elementList) throws SeriesException;

    /**
     * Attach a region to this index.
     * 
     * @param region
     */
    public void attachRegion(Region region);

    /**
     * Detach a region from this index.
     * 
     * @param region
     */
    public void detachRegion(Region region);

    /*
     * returns an iterator over the elements in this series.
     */
    public Iterator iterator();

    /**
     * Ends use of this index. The interface sets no order relative to detachRegion, so detach
     * attached regions explicitly before calling this.
     */
    public void dispose();
}
