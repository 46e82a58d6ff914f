package ti.pbapi;

public class ApplicationSap {
	
	/**
	 * Application SAP ID.
	 */
	int _sapID;
	
	/**
	 * Stored as passed. This class applies no range to it.
	 */
	int _queueLength;
	
	/**
	 * Native SAP handle.
	 */
	long _sap;
	
	public ApplicationSap(int sapId, int queueLength) {
		_sapID = sapId;
		_queueLength = queueLength;
	}
}
