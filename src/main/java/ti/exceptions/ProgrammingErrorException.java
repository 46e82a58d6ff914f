package ti.exceptions;

/**
 * Thrown where the program finds itself in a state that only a programming error can cause.
 * Unchecked, so it may be thrown from anywhere.
 */
public class ProgrammingErrorException extends RuntimeException {

	public ProgrammingErrorException(String msg) {
		super(msg);
	}

	public ProgrammingErrorException(Throwable t) {
		super(t);
	}

}
