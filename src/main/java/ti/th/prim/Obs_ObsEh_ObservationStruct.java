package ti.th.prim;

import ti.chimera.esf.PrimitiveSupport;

/**
 *  The start of an OBSERVATION entry: which observable it is and its 16-bit rollover counter.
 *  The observed values follow undecoded.
 */
public class Obs_ObsEh_ObservationStruct {

    public Obs_ObsEh_ObservationStruct(PrimitiveSupport.PrimitiveStream stream) {
        observableId = stream.getU2();
        observationRollover = stream.getU2();
    }


    public int getObservableId() { return observableId; }


    public int getObservationRollover() { return observationRollover; }


    private final int observableId;
    private final int observationRollover;
}
