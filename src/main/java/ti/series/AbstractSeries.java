package ti.series;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import ti.exceptions.ProgrammingErrorException;

/**
 * An abstract implementation of the Series interface.
 *
 * @see ti.series.Series
 */
public abstract class AbstractSeries
	implements
		Series
{
	////////////////
	// VARIABLES
	////////////////
			
	private Index naturalOrderIndex;

	/**
	 * Indexes are weak keys with Boolean.TRUE as a dummy value, so an Index no longer referenced
	 * elsewhere can be collected. It then stops receiving notifications and is no longer reused by
	 * getIndex. The natural order index is also held by a field, so it is never collected.
	 */
	private WeakHashMap indexMap;

	
	////////////////
	// CONSTRUCTOR
	////////////////

	
	/**
	 * Default constructor, only intended for use by subclasses.
	 */
	protected AbstractSeries()
	{
		indexMap = new WeakHashMap();
		naturalOrderIndex = new NaturalOrderIndex(this);
		// Must follow the assignment above, since getNaturalOrderIndex reads that field.
		// Registering it means it receives notifyAddElement like any other index.
		indexMap.put(getNaturalOrderIndex(),Boolean.TRUE);
	}


	////////////////
	// METHODS
	////////////////

	
	/**
	 * Adds the objects in another Series or Index to this one.
	 *
	 * @param index the Source of the objects to add
	 * @return true if any objects were added
	 */
	public boolean addAll(Index index)
		throws
			SeriesException
	{
		// An empty source returns false before the self-copy check, so an empty Index of this same
		// Series does not throw.
		if(index.getCount() == 0){
			return false;
		}else if(index.getSeries() == this){
			throw new SeriesException("can't copy from myself");
		}else{
			ElementRef elementRef = index.getFirst();
			// The walk ends when getRelative returns null past the last element.
			while(elementRef != null){
				addElement(index.getElement(elementRef));
				elementRef = index.getRelative(elementRef,1);
			}

			return true;
		}
	}

	/**
	 * Gets the Natural Order Index for a Series.
	 *
	 * @return a natural order index for this Series
	 */
	public Index getNaturalOrderIndex()
	{
		return naturalOrderIndex;
	}

	/**
	 * A synchronized method locks this Series, the same monitor that attachRegion, detachRegion
	 * and BasicRegion.refresh take through getSeries(). Regions therefore cannot be attached or
	 * refilled mid-notification.
	 */
	protected synchronized void notifyAddElement(AbstractElementRef elementRef)
		throws
			SeriesException
	{
		// Iteration order over a WeakHashMap is not defined, so no index may depend on being
		// notified before another.
		Iterator i = indexMap.keySet().iterator();
		while(i.hasNext()){
			((AbstractIndex) i.next()).notifyAddElement(elementRef);
		}
	}

	/**
	 * Gets an Index for the given IndexSpec, reusing an existing
	 * Index with an equal IndexSpec if there is one.
	 *
	 * @param is the IndexSpec defining the ordering
	 * @return the Index for the IndexSpec
	 * @throws SeriesException
	 */
	public final synchronized Index getIndex(IndexSpec is)
		throws
			SeriesException
	{
		// Linear search using IndexSpec.equals. A spec that does not override equals only matches
		// the very same object.
		Iterator i = indexMap.keySet().iterator();
		while(i.hasNext()){
			AbstractIndex index = (AbstractIndex) i.next();
			if(is.equals(index.getIndexSpec())){
				return index;
			}
		}
		// Built while holding the series lock. A constructor taking an IndexSpec seeds itself from
		// every existing element before it is registered.
		AbstractIndex index = createIndex(is);
		indexMap.put(index,Boolean.TRUE);
		return index;
	}

	protected abstract long getCount();

	protected abstract AbstractIndex createIndex(IndexSpec is)
		throws
			SeriesException;


	/**
	 * Callers in this class treat a null result as meaning off the end of the series.
	 */
	protected abstract AbstractElementRef getElementRef(long position);
	
	protected abstract AbstractElementRef verify(ElementRef elementRef)
		throws
			InvalidElementRefException;


	/**
	 * An element reference is identified only by its Series and its position.
	 */
	protected abstract class AbstractElementRef
		implements
			ElementRef
	{
		
		public Series getSeries()
		{
			return AbstractSeries.this;
		}
		
		abstract long getPosition();
		
		abstract Object getElement()
			throws
				SeriesException;
		
		/**
		 * Two ElementRef's are equal if they refer to the same
		 * element in the same Series.
		 */
		public boolean equals(Object object)
		{
			if(object instanceof AbstractElementRef){
				AbstractElementRef other = (AbstractElementRef) object;
				// Series are compared by identity. The concrete class is not compared, so two
				// subclasses referring to the same position are equal.
				return this.getSeries() == other.getSeries()
					&& this.getPosition() == other.getPosition();
			}else{
				return false;
			}
		}
		
		/**
		 * The hashCode equals the position.
		 */
		public int hashCode()
		{
			// The long position is cast to int. Positions beyond Integer.MAX_VALUE can share a
			// hash but stay unequal.
			return (int) this.getPosition();
		}
	
		public String toString()
		{
			return "["
				+ this.getClass().getName()
				+ ": n="
				+ this.getPosition()
				+ "]";
		}
	}
	
	
	/**
	 * Abstract Base class for all Index objects.
	 */
	protected abstract class AbstractIndex
		implements
			Index
	{
		////////////////
		// VARIABLES
		////////////////


		/**
		 * holds onto IndexSpec to keep from garbage collecting
		 */
		private IndexSpec is;

		
		/**
		 * This Map is used to keep track of registered
		 * Regions that should be notified of Series changes.
		 */
		private WeakHashMap regionMap;


		////////////////
		// CONSTRUCTOR
		////////////////


		/**
		 * Default constructor, only intended for use by subclasses.
		 */
		protected AbstractIndex(){
			regionMap = new WeakHashMap();
			//I own the Series so I can use it's ElementRef's with confidence
			is = new IndexSpec(){
				public long computeIndex(Index index,ElementRef elementRef)
					throws
						SeriesException
				{
					return verify(elementRef).getPosition();
				}
			};
		}
	

		/**
		 * This constructor is intended for use by new subclass specialized Index's. 
		 * I implement the original Index contract of pointing at ElementRef's
		 * within the Series they are associated with. This point of view makes me
		 * contractually bound to work with everyone's IndexSpec's and RegionSpec's.
		 *
		 * @param is - The IndexSpec defines how the elements should be ordered.
		 * @throws SeriesException Indicates that the IndexSpec was broken. 
		 */
		protected AbstractIndex(IndexSpec is)
			throws
				SeriesException
		{
			this.is = is;
			regionMap = new WeakHashMap();
			//Seed my index by running through all the old Series elements (if any)
			Index oldSeries = getNaturalOrderIndex();
			ElementRef elementRef = oldSeries.getFirst();
			while(elementRef != null){
				processNewElement(verify(elementRef));
				elementRef = oldSeries.getRelative(elementRef,1);
			}
		}

		IndexSpec getIndexSpec()
		{
			return is;
		}		

		/**
	 	 * Gets the Series with which this Index is associated.
		 *
		 * @return the associated Series
		 */
		public Series getSeries()
		{
			return AbstractSeries.this;
		}


		/**
		 * Gets the first element in the Index of this SeriesData.
		 *
		 * @return the first element in this Index
		 * @throws SeriesException
		 */
		public ElementRef getFirst()
			throws
				SeriesException
		{
			// On an empty index this asks for series position 0. Callers rely on getElementRef
			// returning null there.
			return AbstractSeries.this.getElementRef(
				mapIndexToSeries(0)
			);
		}

		
		/**
		 * Gets the last element in the sequence of elements associated with this Index.
		 *
		 * @return the last element in this Index
		 * @throws SeriesException
		 */
		public ElementRef getLast()
			throws
				SeriesException
		{
			
			// getCount() - 1 is -1 on an empty index.
			return AbstractSeries.this.getElementRef(
				mapIndexToSeries(this.getCount() - 1)
			);
		}


		/**
		 * An element is specified by supplying an anchor 
		 * element's opaque reference along with an offset that 
		 * indicates both the direction and the displacement. 
		 * positive displacements are stated as positive numbers 
		 * and negative displacements as negative numbers. An 
		 * offset of zero refers to the reference element 
		 * itself. 
		 *
		 * @param anchor The reference element
		 * @param offset The distance from the reference element
		 * @throws InvalidElementRefException If the element at the 
		 * reference position doesn't exist (off the edge)
		 * @return an ElementRef for the specified position, 
		 * creating only ElementRef's guaranteed to exist  
		 * @throws SeriesException
		 */
		public ElementRef
		getRelative(ElementRef anchor,int offset)
			throws
				SeriesException,
				InvalidElementRefException
		{
			// Offsets are applied in index order, not series order. For example, an anchor at
			// index position 4 with offset -1 gives index position 3, which is then mapped back to
			// a series position.
			return AbstractSeries.this.getElementRef(
				mapIndexToSeries(this.position(anchor) + offset)
			);
		}


		/**
		 * Gets the distance between two reference elements in 
		 * the series. A positive distance means that end is 
		 * greater than start, a negative distance means that 
		 * end is smaller than start.
		 * 
		 * @param start The reference element
		 * @param end The target reference element
		 * @return the signed distance between start and end
		 * @throws InvalidElementRefException If one of the specified 
		 * reference positions is invalid (i.e., off the edge)
		 * @throws SeriesException
		 */
		public long
		getDistance(ElementRef start,ElementRef end)
			throws
				InvalidElementRefException,
				SeriesException
		{
			// For example, start at index position 2 and end at 5 gives 3. Swapping them gives -3.
			return this.position(end) - this.position(start);
		}

		
		/**
		 * Gets the element contained in the Series at the specified
		 * position.
		 *
		 * @param elementRef reference to the element desired
		 * @return the element at the position specified
		 * @throws InvalidElementRefException If the element at the 
		 * reference position doesn't exist (off the edge)
		 * @throws SeriesException
		 */
		public Object getElement(ElementRef elementRef)
			throws
				InvalidElementRefException,
				SeriesException
		{
			return AbstractSeries.this.verify(elementRef).getElement();
		}


		/**
		* Refresh results for a Region attached to this Index.
		* @param region Region for which results are returned.
		* @param elementRefList ElementRefList to be filled.
		* @param elementList ElementList to be filled.
		*/
		public
		void refresh(
			Region         	region,
			List 	        elementRefList,
			List 	        elementList
		)
			throws
				SeriesException
		{
			if(this.getCount() > 0){
				RegionSpec regionSpec = region.getRegionSpec();
				ElementTransform et = regionSpec.getElementTransform();
				//Get the first and last pins as reference.
				AbstractElementRef
				first = AbstractSeries.this.verify(regionSpec.getFirst(this));
				AbstractElementRef
				last = AbstractSeries.this.verify(regionSpec.getLast(this));
				// Earlier transformed elements are cached by their ElementRef, so only positions
				// not seen before are transformed again. The two lists must be the same length and
				// in step.
				Hashtable elementTable = new Hashtable();
				if(elementList != null){
					Iterator i = elementRefList.iterator();
					Iterator j = elementList.iterator();
					while(j.hasNext()){
						// Hashtable rejects null keys and values, so a null in either list throws
						// NullPointerException here.
						elementTable.put(i.next(),j.next());
					}
				}

				// Cleared only after the cache is built, then refilled in place so the caller's
				// list objects are kept.
				elementRefList.clear();
				if(elementList != null){
					elementList.clear();
				}

				long lp = this.position(last);
				// Both ends are inclusive.
				for(long p = this.position(first); p <= lp; p++){
					AbstractElementRef elementRef =
						AbstractSeries.this.getElementRef(mapIndexToSeries(p));

					elementRefList.add(elementRef);

					if(elementList != null){
						Object element = elementTable.get(elementRef);
						if(element == null){
							element = et.transform(elementRef.getElement());
						}
						elementList.add(element);
					}
				}
			}else{
				elementRefList.clear();
				if(elementList != null){
					elementList.clear();
				}
			}
		}


		/**
		* Registers regions, which will be notified by the Index to listen for 
		* new element arrivals.
		* @param region a Region to be added.
		*/
		public void attachRegion(Region region)
		{
			// Locks the series so the region map is not changed while notifyAddElement walks it.
			synchronized(this.getSeries()){
				this.regionMap.put(region,Boolean.TRUE);
				try{
					// A newly attached region is told the whole index is stale. The checked
					// SeriesException becomes unchecked because this method declares none.
					region.notifyStale(this.getFirst(),this.getLast());
				}catch(SeriesException e){
					throw new ProgrammingErrorException(e);
				}
			}
		}


		/**
		 * Forget a previously registered Region.
		 * @param region a Region to be deregistered
		 */
		public void detachRegion(Region region)
		{
			synchronized(this.getSeries()){
				this.regionMap.remove(region);
			}
		}

		public Iterator iterator()
		{
			return new Iterator(){
				// The first element is fetched when the iterator is created. next() reads the
				// current element and then advances, so current is always one element ahead.
				private ElementRef current = _getFirst();

				public boolean hasNext()
				{
					return current != null;
				}

				public Object next()
				{
					if( !hasNext() ){
						throw new ProgrammingErrorException("no next!");
					}else{
						Object obj = _getElement(current);
						current = _getRelative(current, 1);
						return obj;
					}
				}

				public void remove()
				{
					throw new UnsupportedOperationException("remove");
				}
			};
		}


		////////////////
		// METHODS
		////////////////


		public void dispose()
		{
			// Afterwards this Index receives no more element notifications and getIndex no longer
			// returns it. The Series lock keeps the removal out of notifyAddElement's walk.
			synchronized(this.getSeries()){
				indexMap.remove(this);
			}
		}
		
			
		void notifyAddElement(AbstractElementRef addedRef)
			throws
				SeriesException
		{
			// Regions are notified only when the new element was mapped into this index. The stale
			// range runs from the added element to the current last one.
			if(this.processNewElement(addedRef)){
				ElementRef lastElementRef = this.getLast();
				Iterator i = this.regionMap.keySet().iterator();
				while(i.hasNext()){
					((Region) i.next()).notifyStale(addedRef,lastElementRef);
				}
			}
		}


		private boolean processNewElement(AbstractElementRef elementRef)
			throws
				SeriesException
		{
			// positions past the end are clamped to the current count
			long indexPosition = Math.min(is.computeIndex(this,elementRef), getCount());
			if(indexPosition != -1){
				setMapping(
					elementRef.getPosition(),
					indexPosition
				);
				return true;
			}else{
				return false;
			}
		}


		/**
		 * Override this to record a mapping between a series
		 * position and an index position.
		 * You are automatically notified every time an
		 * element is added to the Series. It is not
		 * necessary to call this method directly.
		 *
		 * @param seriesPosition the series position
		 * @param indexPosition the index position 
		 * @throws SeriesException
		 */
		protected abstract void setMapping(
			long   seriesPosition,
			long   indexPosition
		)
			throws
				SeriesException;
		
			
		/**
		 * Returns a count of the number of elements referenced
		 * by <code>this</code> index.
		 *
		 * @return the number of elements referenced by this index
		 */
		public abstract long getCount();

		/**
		 * Map a Series position into this index's position.
		 *
		 * @param seriesPosition the position in series to map
		 * @return the corresponding position in this index
		 * @throws SeriesException
		 */
		protected abstract long mapSeriesToIndex(long seriesPosition)
			throws
				SeriesException;


		/**
		 *	Map a position in this index to the corresponding 
		 *	position in Series elements.
		 *
		 * @param indexPosition the position in this index to map
		 * @return the corresponding position in series
		 * @throws SeriesException
		 */
		protected abstract long mapIndexToSeries(long indexPosition)
			throws
				SeriesException;


	   /**
		 * Get the position in this index of the reference element, an ElementRef 
		 * associated with the Series this Index is associated with.
		 *
		 * @param elementRef the element reference to locate
		 * @return the corresponding position in this index
		 * @throws SeriesException
		 */
		private long position(ElementRef elementRef)
			throws
				SeriesException
		{
			// Scans forward from the reference's series position to the first element this index
			// maps. For example, if series positions 3 and 4 are unmapped and 5 maps to index
			// position 2, the result is 2. If none is mapped, the result is the count, one past
			// the end.
			long cnt = AbstractSeries.this.getNaturalOrderIndex().getCount();
			for(
				long p = AbstractSeries.this.verify(elementRef).getPosition();
				p < cnt;
				p++
			){
				long n = mapSeriesToIndex(p);
				if(n != -1){
					return n;
				}
			}

			return this.getCount();
		}


		/**
		 * These wrappers turn the checked SeriesException into an unchecked one, because Iterator
		 * methods cannot declare it.
		 */
		private ElementRef _getFirst()
		{
			try{
				return this.getFirst();	
			}catch(SeriesException e){
				throw new ProgrammingErrorException(e);
			}
		}


		private ElementRef _getRelative(ElementRef current,int offset)
		{
			try{
				return this.getRelative(current,offset);	
			}catch(SeriesException e){
				throw new ProgrammingErrorException(e);
			}
		}


		private Object _getElement(ElementRef current)
		{
			try{
				return this.getElement(current);	
			}catch(SeriesException e){
				throw new ProgrammingErrorException(e);
			}
		}
	}

}
