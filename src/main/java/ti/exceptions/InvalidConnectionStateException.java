/*
 * Signals an invalid connection state, passing a message or cause to ProgrammingErrorException.
 */
package ti.exceptions;

public class InvalidConnectionStateException extends ProgrammingErrorException {

	public InvalidConnectionStateException(String msg) {
		super(msg);
	}

	public InvalidConnectionStateException(Throwable t) {
		super(t);
	}

}
