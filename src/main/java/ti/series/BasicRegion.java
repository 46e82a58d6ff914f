package ti.series;

import java.util.Collections;
import java.util.List;

import ti.test.TestReporter;
import ti.test.Testable;

/**
 * A Region receives notification of Stream activity from
 * an Index, which it has attached itself to.
 * It can be updated on demand by querying the Index to which it is 
 * attached.
 * The region maintains a count of elements in the Region.
 */
public class BasicRegion
		implements
			Region,
			Testable
{
	
	////////////////
	// CONSTRUCTORS
	////////////////
	
	
	/**
	 * Default constructor to allow instantiation before
	 * the region spec is set.
	 */
	public BasicRegion()
	{
		// reset's setIndex(null) marks the region stale, but reset clears the flag again
		// afterwards, so a new region starts fresh.
		this.reset();
	}


	
	////////////////
	// METHODS
	////////////////
	

	public synchronized void init(List elementRefList,List elementList)
	{
		// The caller owns both lists. Both must be non-null here because they are cleared at once,
		// and refresh later refills them in place.
		this._elementRefList = elementRefList;
		this._elementList = elementList;
		_elementRefList.clear();
		_elementList.clear();
		// Re-attaching to the current index re-registers the region and marks it stale.
		this.setIndex(this.getIndex());
	}


	public void setRegionSpec(RegionSpec regionSpec)
	{
		// A clone is stored so later changes to the caller's spec do not affect this region.
		// getRegionSpec also hands out a clone.
		this._rangeSpec = (RegionSpec) regionSpec.clone();
		this.setIndex(this.getIndex());
	}


	/**
	* Get a region's element reference list member
	* @return elementRefList 
	*/
	public List getElementRefList()
	{
		// Read-only view, but it changes whenever refresh refills the underlying list.
		// getElementList returns the list itself.
		return Collections.unmodifiableList(this._elementRefList);
	}


	/**
	* Associate the Region with the given Index
	* @param index An Index object.
	*/
	public void setIndex(Index index)
	{
		// Detaching before attaching keeps the region registered with at most one index.
		if (this._index != null) {
			this._index.detachRegion(this);
		}
		this._index = index;
		if (this._index != null) {
			this._index.attachRegion(this);
		}
		this._isStale = true;
	}


	/**
	* Get a region's element list member
	* @return elementList 
	*/
	public List getElementList()
	{
		return this._elementList;
	}


	
	/**
	* Get a region's count
	* @return count 
	*/
	public int getCount()
	{
		return this._count;
	}


	/**
	* Get a region's Index.
	* @return Index.
	*/
	public Index getIndex()
	{
		return this._index;
	}

		
	/**
	* Get a copy of the region's RegionSpec.
	* @return RegionSpec.
	*/
	public RegionSpec getRegionSpec()
	{
		return (RegionSpec) this._rangeSpec.clone();
	}

	
	/**
	 * Refill an existing Region.
	 *
	 * <p> Note: A Region can only be updated by passing
	 * through 
	 * the ElementRefList and ElementList references.
	 * 
	 * <p> Note: A Region can only be refreshed if its 
	 * RegionSpec property is set.
	 */
	public void refresh()
		throws
			InvalidElementRefException,
			SeriesException
	{
		// elementList may be null, in which case only references are kept. elementRefList, the
		// spec and the index are required.
		if(this._rangeSpec == null){
			this.testReport(NO_REGION_SPEC_PROVIDED);
			throw new SeriesException(NO_REGION_SPEC_PROVIDED);
		}else if(this._elementRefList == null){
			this.testReport(NO_ELEMENT_REF_LIST_PROVIDED);
			throw new SeriesException(NO_ELEMENT_REF_LIST_PROVIDED);
		}else if(this.getIndex() == null){
			this.testReport(NO_INDEX_ASSOCIATION);
			throw new SeriesException(NO_INDEX_ASSOCIATION);
		}else{
			// Locks the series, the same monitor taken while elements are added, so no element
			// arrives during the refill.
			synchronized(this._index.getSeries()){
				if(this._elementList != null){
					this._elementList.clear();
				}
				//Get the reference to elements which satisfy the range spec
				this._index.refresh(
					this,
					this._elementRefList,
					this._elementList
				);
		
				// update statistics
				this._count  = this._elementRefList.size();
				this._isStale = false;
			}
		}
	}


	/**
	 * Empty by default. It is called while this region is locked and, during element notification,
	 * while the series is locked too.
	 */
	public void notifyStaleHook()
	{
	}
	
	
	public final
	synchronized void notifyStale(
		ElementRef first,
		ElementRef last
	)
		throws
			SeriesException
	{
		// Only a fresh region becomes stale. Later notifications are ignored until refresh, so the
		// hook runs once per stale period, and never without a spec.
		if(
			this.isStale() == false
			&& _rangeSpec != null
			&& _rangeSpec.intersects(this.getIndex(),first,last)
		){
			this._isStale = true;
			this.testReport(REGION_BECAME_STALE);
			this.notifyStaleHook();
		}
	}


	/**
	 * Get the stale state of this Region.
	 */
	public boolean isStale()
	{
		return _isStale;
	}
	
	
	private void reset(){
		this.setIndex(null);
		this._rangeSpec = null;
		this._elementRefList = null;
		this._elementList = null;
		this._isStale = false;
		this._count = 0;
	}

	
	
	////////////////
	// VARIABLES
	////////////////

	
	private Index _index = null;
	private RegionSpec _rangeSpec;
	private List _elementRefList;
	/**
	 * Used as a list of elements
	 */
	private List _elementList;
	private boolean _isStale;
	private int _count;
	
	
	////////
	// TEST
	///////
	
	public final void setTestReporter(TestReporter testReporter)
	{
		this._testReporter = testReporter;
	}


	public final void testReport(String string)
	{
		if( _testReporter != null ){
			_testReporter.report(string);
		}
	}
	/* TEST variable */
	private TestReporter _testReporter = null;
	/* TEST names */
	public static final
	String
		NO_REGION_SPEC_PROVIDED =
			"Region must have a Region Spec to refresh",
		REGION_BECAME_STALE =
			"Region became stale",
		NO_ELEMENT_REF_LIST_PROVIDED =
			"Region cannot refresh without an ElementRefList",
		NO_INDEX_ASSOCIATION =
			"Region cannot refresh without a Index"
	;
}
