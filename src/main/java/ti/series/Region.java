package ti.series;

/**
 * Region is an interface which allows implementers to listen to changes to the
 * underlying data set.
 * 
 * NOTE: clients of the implementer must be prepared to receive "stale" data;
 * notifyStale() is called when part of the region is out of date, and
 * refresh() brings it up to date again.
 */
public interface Region {
    /**
     * Brings stale parts of the region up to date again.
     */
    public void refresh() throws InvalidElementRefException, SeriesException;

    public int getCount();

    public void setIndex(Index index);

    public Index getIndex();

    /**
     * Marks the part between first and last as out of date. Clients may see stale data until
     * refresh runs.
     */
    public void notifyStale(ElementRef first, ElementRef last) throws SeriesException;

    public void setRegionSpec(RegionSpec regionSpec);

    public RegionSpec getRegionSpec();
}
