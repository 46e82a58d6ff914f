package ti.th.obs;

/**
 *  This interface represents the base class for TH Observation data.
 */

public interface Observation
{


    /**
     *  Return the rollover counter associated with this observation.
     */

    int getRolloverCounter();


    /**
     *  Return string description.
     */
    
    String toString();


}
