/*
 * Reads its four values with getU2 in a fixed order, maximum observables, current maximum, maximum
 * observation length and maximum time references, so the reading order must match the field order
 * in the entry body. The fields are final, so an instance does not change once built.
 */
package ti.th.prim;

import ti.chimera.esf.PrimitiveSupport;

/**
 *  The body of an OBSERVABLE_SET_CHANGE entry: the limits of the target's observable set.
 */
public class Obs_ObsEh_MasterInfoStruct {

    public Obs_ObsEh_MasterInfoStruct(PrimitiveSupport.PrimitiveStream stream) {
        observableMax = stream.getU2();
        observableMaxCurrent = stream.getU2();
        observationMaxLength = stream.getU2();
        maxTimeRefs = stream.getU2();
    }


    public int getObservableMax() { return observableMax; }


    public int getObservableMaxCurrent() { return observableMaxCurrent; }


    public int getObservationMaxLength() { return observationMaxLength; }


    public int getMaxTimeRefs() { return maxTimeRefs; }


    private final int observableMax;
    private final int observableMaxCurrent;
    private final int observationMaxLength;
    private final int maxTimeRefs;
}
