package ti.series;

/**
 * The natural order Index of an AbstractSeries.
 */
class NaturalOrderIndex
		extends
			AbstractSeries.AbstractIndex
{
	
	////////////////
	// VARIABLES
	////////////////
	
	private final AbstractSeries series;
	
	
	////////////////
	// CONSTRUCTOR
	////////////////
	
	
	NaturalOrderIndex(AbstractSeries series)
	{
		// The qualified call supplies the enclosing AbstractSeries that the inner AbstractIndex
		// needs. The no-argument form reads no series state, so it is safe to call from the series
		// constructor.
		series.super();
		this.series = series;
	}
	
	
	///////////
	// METHODS
	///////////
	

	public long getCount()
	{
		return series.getCount();
	}
	
	
	protected long mapSeriesToIndex(long seriesPosition)
	{
		// Identity mapping. Index positions are the series positions and the count is the series
		// count.
		return seriesPosition;
	}


	protected long mapIndexToSeries(long indexPosition)
	{
		return indexPosition;
	}


	protected void setMapping(long seriesPosition,long indexPosition)
	{
		// ignored - the indices always match, due to the nature of naturalOrderIndex 
	}
	
	
	public String toString()
	{
		return "[NaturalOrderIndex]";
	}

}
