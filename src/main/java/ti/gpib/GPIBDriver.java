package ti.gpib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * GPIBDriver is a singleton class. getGPIBDriver is used to access the
 * singleton.
 * 
 * This class provides access to the GPIB functions of the native gpibjni
 * library. Errors are reported as IOExceptions.
 */
public final class GPIBDriver {

	/**
	 * Returns the lone GPIBDriver, loading the native library on first use.
	 * 
	 * @return the singleton GPIBDriver
	 */
	public static synchronized GPIBDriver getGPIBDriver() {
		// The native library is loaded once, before the first instance exists, so every native
		// method below is bound by the time a caller holds the driver.
		if (gpibDriver == null) {
			System.loadLibrary("gpibjni");
			gpibDriver = new GPIBDriver();
		}
		return gpibDriver;
	}

	/**
	 * Instances are obtained using the static method getGPIBDriver.
	 */
	private GPIBDriver() {
	}

	/**
	 * Clears the device.
	 * 
	 * @param deviceId
	 *            the device to clear
	 * @throws IOException
	 */
	public synchronized void clear(int deviceId) throws IOException {
		// ibclr returns the status word itself. The ERR bit marks failure, and iberr then holds
		// the reason.
		int ibsta = ibclr(deviceId);
		// ERR is 1 << 15 = 32768, which is positive as an int, so "> 0" here means the same as "!=
		// 0".
		if ((ibsta & ERR) > 0) {
			gpibError("ibclr");
		}
	}

	/**
	 * This function clears the interface.
	 * 
	 * @param interfaceId
	 *            the interface to clear
	 * @throws IOException
	 */
	public synchronized void clearInterface(int interfaceId) throws IOException {
		int ibsta = ibsic(interfaceId);
		if ((ibsta & ERR) > 0) {
			gpibError("ibsic"); // interface clear
		}
	}

	/**
	 * Turns the unit descriptor offline.
	 * 
	 * @param unitDescriptor
	 *            the device to take offline
	 * @throws IOException
	 * 
	 */
	public synchronized void offline(int unitDescriptor) throws IOException {
		// Argument 0 takes the unit out of service; online passes 1 for the same call.
		int ibsta = ibonl(unitDescriptor, 0);
		if ((ibsta & ERR) > 0) {
			gpibError("ibonl");
		}
	}

	/**
	 * Turns the unit descriptor online.
	 * 
	 * @param unitDescriptor
	 *            the device to take online
	 * @throws IOException
	 * 
	 */
	public synchronized void online(int unitDescriptor) throws IOException {
		int ibsta = ibonl(unitDescriptor, 1);
		if ((ibsta & ERR) > 0) {
			gpibError("ibonl");
		}
	}

	/**
	 * Returns the unitDescriptor for the device that is at the given primary
	 * address.
	 * 
	 * @param interfaceId
	 *            the unitDescriptor of the interface the device is on
	 * @param gpibAddress
	 *            the address of the device to open
	 * @throws IOException
	 */
	public synchronized int openDevice(int interfaceId, int gpibAddress) throws IOException {

		// Every device opened here gets these fixed settings, and callers cannot choose another
		// timeout or EOS byte.
		int deviceId = ibdev(
				interfaceId, // board
				gpibAddress, // primary address
				0, // secondary address
				T1s, // timeout (1 second)
				1, // send EOI at end of write
				0); // EOS byte
		// ibdev returns the unit descriptor rather than a status word, so the status is fetched
		// separately right after the call.
		int ibsta = ibsta();
		if ((ibsta & ERR) > 0) {
			gpibError("ibdev");
		}
		return deviceId;
	}

	/**
	 * Sends a string to the device at the specified unitDescriptor.
	 * 
	 * @param unitDescriptor
	 *            the device to write to
	 * @param string
	 *            the string to write to the device
	 * @throws IOException
	 * @throw UnsupportedEncodingException
	 */
	public synchronized void write(int unitDescriptor, String string) throws UnsupportedEncodingException, IOException {

		// The text is encoded as UTF-8, so the byte count sent can exceed string.length(); for
		// example, "µA" is 3 bytes.
		byte[] writeBuffer = string.getBytes("UTF-8");
		int ibsta = ibwrt(
				unitDescriptor, // device ID
				writeBuffer, // buffer
				writeBuffer.length);
		if ((ibsta & ERR) > 0) {
			gpibError("ibwrt");
		}
	}

	/**
	 * Sends the given bytes to the device at the specified unitDescriptor.
	 * 
	 * @param unitDescriptor
	 *            the device to write to
	 * @param writeBuffer
	 *            the bytes to write to the device
	 * @throws IOException
	 */
	public synchronized void writeBytes(int unitDescriptor, byte[] writeBuffer) throws IOException {
		// The whole array is sent as given, with no encoding step and no offset or length.
		int ibsta = ibwrt(
				unitDescriptor, // device ID
				writeBuffer, // buffer
				writeBuffer.length);
		if ((ibsta & ERR) > 0) {
			gpibError("ibwrt");
		}
	}

	/**
	 * @param unitDescriptor
	 *            the device to read from
	 * @param count
	 *            the number of bytes to read
	 * @return Returns a string from the device at the specified unitDescriptor,
	 *         without its last received byte.
	 * @throws IOException
	 * @throw UnsupportedEncodingException
	 */
	public synchronized String read(int unitDescriptor, int count) throws UnsupportedEncodingException, IOException {

		// count is only an upper bound. The transfer may stop earlier, and ibcntl then reports how
		// many bytes actually arrived.
		byte[] readBuffer = new byte[count];
		int ibsta = ibrd(
				unitDescriptor, // device ID
				readBuffer, // buffer
				readBuffer.length);

		if ((ibsta & ERR) > 0) {
			gpibError("ibrd");
		}
		int ibcntl = ibcntl();
		// ibcntl - 1 drops the last received byte before decoding, so a 6-byte reply "1.234\n" is
		// returned as "1.234".
		return new String(readBuffer, 0, ibcntl - 1, "UTF-8");
	}

	/**
	 * @param unitDescriptor
	 *            the device to read from
	 * @param count
	 *            the number of bytes to read
	 * @return Returns a byte[] from the device at the specified unitDescriptor.
	 * @throws IOException
	 */
	public synchronized byte[] readBytes(int unitDescriptor, int count) throws IOException {

		byte[] readBuffer = new byte[count];
		int ibsta = ibrd(
				unitDescriptor, // device ID
				readBuffer, // buffer
				readBuffer.length);

		if ((ibsta & ERR) > 0) {
			gpibError("ibrd");
		}
		int ibcntl = ibcntl();
		// A short read is copied into an array of exactly ibcntl bytes, while a full read returns
		// the buffer itself. For example, count 64 with 10 bytes received gives a 10-byte array.
		if (ibcntl != count) {
			byte[] result = new byte[ibcntl];
			for (int i = 0; i < ibcntl; i++) {
				result[i] = readBuffer[i];
			}
			return result;
		} else {
			return readBuffer;
		}
	}

	/**
	 * Converts any GPIB error messages to IOExceptions to be thrown.
	 * 
	 * @param errorMessage
	 *            the reason for this IOException
	 * @throws IOException
	 */
	private void gpibError(String errorMessage) throws IOException {
		// iberr is read only after a caller has seen the ERR bit, because it is valid only then.
		int iberr = iberr(); // get error register
		// Each message is prefixed with the failing call's name, for example "ibrd: ENOL <No
		// Listener>".
		if (iberr == EDVR) { // 0
			throw new IOException(errorMessage + ": " + "EDVR <DOS Error>");
		}
		if (iberr == ECIC) { // 1
			throw new IOException(errorMessage + ": " + "ECIC <Not Controller-In-Charge>");
		}
		if (iberr == ENOL) { // 2
			throw new IOException(errorMessage + ": " + "ENOL <No Listener>");
		}
		if (iberr == EADR) { // 3
			throw new IOException(errorMessage + ": " + "EADR <Address error>");
		}
		if (iberr == EARG) { // 4
			throw new IOException(errorMessage + ": " + "EARG <Invalid argument>");
		}
		if (iberr == ESAC) { // 5
			throw new IOException(errorMessage + ": " + "ESAC <Not System Controller>");
		}
		if (iberr == EABO) {// 6
			throw new IOException(errorMessage + ": " + "EABO <Operation aborted>");
		}
		if (iberr == ENEB) { // 7
			throw new IOException(errorMessage + ": " + "ENEB <No GPIB board>");
		}
		if (iberr == EOIP) { // 10
			throw new IOException(errorMessage + ": " + "EOIP <Async I/O in progress>");
		}
		if (iberr == ECAP) { // 11
			throw new IOException(errorMessage + ": " + "ECAP <No capability>");
		}
		if (iberr == EFSO) { // 12
			throw new IOException(errorMessage + ": " + "EFSO <File system error>");
		}
		if (iberr == EBUS) { // 14
			throw new IOException(errorMessage + ": " + "EBUS <Command error>");
		}
		if (iberr == ESTB) { // 15
			throw new IOException(errorMessage + ": " + "ESTB <Status byte lost>");
		}
		if (iberr == ESRQ) { // 16
			throw new IOException(errorMessage + ": " + "ESRQ <SRQ stuck on>");
		}
		if (iberr == ETAB) { // 20
			throw new IOException(errorMessage + ": " + "ETAB <Table Overflow>");
		}
		// Any other code, such as EDMA or ELCK, still fails the call.
		throw new IOException(errorMessage + ": " + "iberr " + iberr);
	}

	/**
	 * Returns the status word, a bit-map of the STATUS BITS below.
	 * 
	 * @return ibsta
	 */
	private native int ibsta();

	/**
	 * Returns the error code, valid when the ERR bit of the status word is
	 * set. It can be compared against the ERROR MNEMONICS below.
	 * 
	 * @return iberr
	 */
	private native int iberr();

	/**
	 * Returns the number of bytes actually transferred.
	 * 
	 * @return ibcntl
	 */
	private native int ibcntl();

	/**
	 * ibcnt
	 */
	private native int ibcnt();

	/**
	 * Clears a device.
	 * 
	 * @param unitDescriptor
	 *            the device to clear
	 * @return ibsta
	 */
	private native int ibclr(int unitDescriptor);

	/**
	 * Sends command bytes over the GPIB.
	 * 
	 * @param unitDescriptor
	 *            the device to write the command to
	 * @param command
	 *            the command to write
	 * @param count
	 *            the length of command
	 * @return ibsta
	 */
	private native int ibcmd(int unitDescriptor, byte[] command, long count);

	/**
	 * Opens a device and returns its unit descriptor, which other GPIB
	 * routines use to communicate with the device.
	 * 
	 * @param interfaceId
	 *            the unitDescriptor of the interface board hosting this device
	 * @param gpibAddress
	 *            the gpib address of the device being added
	 * @param secondaryAddress
	 *            the secondary address of the device
	 * @param timeout
	 *            the timeout setting, one of the TIMEOUTS below
	 * @param sendEoi
	 *            if set, asserts EOI at the end of a write
	 * @param eosMode
	 *            eosMode
	 * @return unit
	 */
	private native int ibdev(int interfaceId, int gpibAddress, int secondaryAddress, int timeout, int sendEoi, int eosMode);

	/**
	 * Takes a device or board out of service if online is 0, or puts it back
	 * into service if online is 1.
	 * 
	 * @param unitDescriptor
	 *            the device to take offline/online
	 * @param online
	 *            0 = take offline; 1 = put back online
	 * @return ibsta
	 */
	private native int ibonl(int unitDescriptor, int online);

	/**
	 * Reads up to count data bytes from a device into readBuffer.
	 * 
	 * @param unitDescriptor
	 * @param readBuffer
	 * @param count
	 * @return ibsta
	 */
	private native int ibrd(int unitDescriptor, byte[] readBuffer, long count);

	/**
	 * Sends an interface clear.
	 * 
	 * @param interfaceId
	 * @return ibsta
	 */
	private native int ibsic(int interfaceId);

	/**
	 * Writes the given bytes to the device identified by unitDescriptor.
	 * 
	 * @param unitDescriptor
	 *            the device to write to
	 * @param writeBuffer
	 *            the bytes to write to the device
	 * @param count
	 * @return ibsta
	 */
	private native int ibwrt(int unitDescriptor, byte[] writeBuffer, long count);

	/*** GLOBAL ATTRIBUTES ***/

	/** The single instance of the GPIBDriver. */
	private static GPIBDriver gpibDriver = null;

	/*** STATUS BITS ***/

	/** Error detected. */
	public static final int ERR = (1 << 15);

	/** Time limit exceeded. */
	public static final int TIMO = (1 << 14);

	/** EOI or EOS detected. */
	public static final int END = (1 << 13);

	/** SRQ detected. */
	public static final int SRQI = (1 << 12);

	/** Device has requested service. */
	public static final int RQS = (1 << 11);

	/** I / O complete. */
	public static final int CMPL = (1 << 8);

	/** Local lockout state. */
	public static final int LOK = (1 << 7);

	/** Remote state. */
	public static final int REM = (1 << 6);

	/** Interface is the controller-in-charge. */
	public static final int CIC = (1 << 5);

	/** ATN asserted. */
	public static final int ATN = (1 << 4);

	/** Interface is active talker. */
	public static final int TACS = (1 << 3);

	/** Interface is active listener. */
	public static final int LACS = (1 << 2);

	/** Data transferred. */
	public static final int DTAS = (1 << 1);

	/** Device clear state. */
	public static final int DCAS = (1 << 0);

	/*** ERROR MNEMONICS ***/

	/** DOS Error. */
	public static final int EDVR = 0;

	/** Function requires GPIB board to be CIC. */
	public static final int ECIC = 1;

	/** No listeners addressed. */
	public static final int ENOL = 2;

	/** Address error. */
	public static final int EADR = 3;

	/** Invalid argument to call. */
	public static final int EARG = 4;

	/** Interface is not system controller. */
	public static final int ESAC = 5;

	/** Operation has been aborted. */
	public static final int EABO = 6;

	/** No GPIB board. */
	public static final int ENEB = 7;

	/** DMA error. */
	public static final int EDMA = 8;

	/** Asynchronous I/O in progress. */
	public static final int EOIP = 10;

	/** Interface does not support this operation. */
	public static final int ECAP = 11;

	/** File system error. */
	public static final int EFSO = 12;

	/** Command error. */
	public static final int EBUS = 14;

	/** Status byte lost. */
	public static final int ESTB = 15;

	/** SRQ stuck on. */
	public static final int ESRQ = 16;

	/** Table overflow. */
	public static final int ETAB = 20;

	/** Lock error. */
	public static final int ELCK = 21;

	/*** EOS MODE BITS ***/

	public static final int BIN = (1 << 12);

	/**
	 * These are mode bits for ibdev's eosMode argument. openDevice passes 0, so none of them is
	 * set.
	 */
	public static final int XEOS = (1 << 11);

	public static final int REOS = (1 << 10);

	/*** TIMEOUTS ***/

	public static final int TNONE = 0; // no timeout

	/**
	 * These are codes passed as ibdev's timeout argument, not durations in any unit; openDevice
	 * uses T1s, which is code 11.
	 */
	public static final int T10us = 1; // 10 usecs

	public static final int T30us = 2; // 30 usecs

	public static final int T100us = 3; // 100 usecs

	public static final int T300us = 4; // 300 usecs

	public static final int T1ms = 5; // 1 ms

	public static final int T3ms = 6; // 3 ms

	public static final int T10ms = 7; // 10 ms

	public static final int T30ms = 8; // 30 ms

	public static final int T100ms = 9; // 100 ms

	public static final int T300ms = 10; // 300 ms

	public static final int T1s = 11; // 1 s

	public static final int T3s = 12; // 3 s

	public static final int T10s = 13; // 10 s

	public static final int T30s = 14; // 30 s

	public static final int T100s = 15; // 100 s

	public static final int T300s = 16; // 300 s

	public static final int T1000s = 17; // 1000 s
}
