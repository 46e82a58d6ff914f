package ti.pbapi;

public class PBAPI {
	/**
	 * Only static members exist, so instances are never created.
	 */
	private PBAPI() {}
	
	// constants
	public static final int MAX_PRIM_BODY_LENGTH = 16383; // in bytes
	public static final int PRIM_HEADER_LENGTH   = 8;     // in bytes
	/**
	 * 16383 + 8 = 16391 bytes for a full primitive, header included.
	 */
	public static final int MAX_PRIM_LENGTH      = MAX_PRIM_BODY_LENGTH + PRIM_HEADER_LENGTH;
	public static final int MAX_SAPS_ALLOWED     = 255;
	public static final int NUM_PRIM_TYPES       = 64;
	/**
	 * One bit per primitive type: 64 / 8 = 8 bytes.
	 */
	public static final int PRIM_TYPE_BITMAP_LENGTH = NUM_PRIM_TYPES / 8;
	public static final int MAX_SAP_QUEUE_LENGTH = 256;
	
	// error return values
	public static final int OK                   = -20000;
	public static final int SETUP_FAILURE        = -20001; 
	public static final int INVALID_SAP          = -20002; 
	public static final int LINK_FAILURE         = -20003; 
	public static final int WRITE_QUEUE_FULL     = -20005;
	public static final int SAP_QUEUE_FULL       = -20006;
	public static final int ALREADY_CONNECTED    = -20007;
	public static final int NOT_CONNECTED        = -20008;
	public static final int CONNECTION_PENDING   = -20009;
	public static final int BAD_WRITE_PARAMETER  = -20010;
	
	// cause values for getDisconnectCause
	public static final int NEVER_CONNECTED          = 0;
	public static final int NOT_DISCONNECTED         = 1;
	public static final int BOARD_POWERDOWN          = 2;
	public static final int USER_REQUESTED           = 3;
	public static final int USER_INDIRECT_REQUESTED  = 4;
	public static final int LINK_ERROR               = 5;
	
	// API methods
	public static native int  connect(ApplicationSap[] as, TargetSap[] ts, boolean useReply); 
	public static native void disconnect(); //Disconnect from active Board
	public static native void close(ApplicationSap as);

	/**
	 * Always -1, without calling native code.
	 */
	public static int  getApplicationAddress() {return -1;}
	public static native int  getDisconnectCause();
	
	/**
	 *  Reads from the SAP receive queue into the whole of byteArray.
	 * 
	 * @param as source  SAP queue  
	 * @param byteArray target byte array
	 * @return the result of the native read
	 */
	public static int read(ApplicationSap as, byte[] byteArray) {return read(as, byteArray, 0, byteArray.length); }
	public static native int read(ApplicationSap as, byte[] byteArray,int offset,int length); 

	// writes default to useReply == true
	public static int write(byte[] byteArray) { return write(byteArray, 0, byteArray.length, true); }
	public static int write(byte[] byteArray,boolean useReply) { return write(byteArray, 0, byteArray.length, useReply); }
	public static int write(byte[] byteArray,int offset,int length) { return write(byteArray, offset, length, true); }
	public static native int write(byte[] byteArray,int offset, int length,boolean useReply); 
	
	/**
	 * Sets a native configuration option.
	 */
	public static native int config(int option, int value);

	// JNI - shared lib
	static {System.loadLibrary("ti_pbapi_PBAPI");} 

	static long _defaultApplicationSap = -1;
	static int _peripheralApplicationAddr = -1;
}
