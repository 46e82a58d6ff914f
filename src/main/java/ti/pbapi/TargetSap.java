package ti.pbapi;

public class TargetSap {
	
	/**
	 * Used to store the bitmap of prim type subscriptions
	 */
	final byte[] _bitmap = new byte[PBAPI.PRIM_TYPE_BITMAP_LENGTH];
	
	/**
	 * Maps transceiver SAP ID to PBAPI ApplicationSAP IDs.
	 */
	final int[] _pbapiSapIDs = new int[PBAPI.MAX_SAPS_ALLOWED];
	
	/**
	 * The transceiver SAP number requested for this object.
	 */
	int _xcvrSapIDRequested;
	
	/**
	 * The transceiver SAP address.
	 */
	int _xcvrSapAddr;
	
	public TargetSap(int xcvrSapIdRequested) {
		_xcvrSapIDRequested = xcvrSapIdRequested;		
	}
	
}
