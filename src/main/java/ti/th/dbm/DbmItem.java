package ti.th.dbm;

/**
 *  This interface defines common operations on TH DBM items. 
 */
public interface DbmItem
{
    /**
     * Get id in database.
     * @return the id of the item.
     */	
    int getId();


    /**
     * Get version in database.
     * @return the version of the item.
     */	
    int getVersion();

    /**
     * Return bytes in memory that this item occupies.
     * @return the number of bytes that this item uses in allocated space in memory.
     */
    int getSize();
    
    /**
     * Return whether this item has associated records.
     * @return true if there are records associated with this item, false otherwise
     */
    boolean hasRecords();

    /**
     * Return string description.
     * @return String the string description.
     */	
    String toString();
}
