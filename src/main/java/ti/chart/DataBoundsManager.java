package ti.chart;

/**
 * In AbstractBoundedXYDataset the end bound is always start plus range. getRelativeIndex adds the
 * start bound without checking against the range.
 */
public interface DataBoundsManager {
    /**
     * Sets the range [Start-Position, End-Position, Number of indices betwen]
     * for the underlying <B>TableModel</B>
     */
    public void setDataBoundsRange(int range);
    
    /**
     * Sets the underlying data set start position
     */
    public void setDataStartBound(int startPos);

    /**
     * Returns the range of the underlying data window
     */
    public int getDataBoundsRange();

    /**
     * Returns the start position of the underlying data window
     */
    public int getDataStartBound();

    /**
     * returns the end postion of the underlying data window
     */
    public int getDataEndBound();

    /**
     * Allows classes to request data from the dataSource using an absolute
     * index for data in a data window. This method will not throw a 
     * <CODE>java.lang.ArrayIndexOutOfBounds</CODE> exception.
     */    
    public int getRelativeIndex(int itemIndex);
}
