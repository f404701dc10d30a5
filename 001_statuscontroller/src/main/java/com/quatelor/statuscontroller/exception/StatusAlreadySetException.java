package com.quatelor.statuscontroller.exception;

/**
 * Indicates that a Status which is already set was tried to be set again.
 * <p>
 * Unchecked, so callers of set need no throws clause. Thrown when the controller already holds
 * the same Status object, or when a monitor sets a status it already holds itself.
 */
public class StatusAlreadySetException extends RuntimeException {

	private static final long serialVersionUID = 450944686546108621L;

	/**
	 * Creates a new exception instance with no message and no cause.
	 */
	public StatusAlreadySetException() {
		super();
	}

	/**
	 * Creates a new exception instance with the specified message and cause.
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public StatusAlreadySetException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new exception instance with the specified message.
	 * 
	 * @param message
	 *            the message
	 */
	public StatusAlreadySetException(String message) {
		super(message);
	}

	/**
	 * Creates a new exception instance with the specified cause.
	 * 
	 * @param cause
	 *            the cause
	 */
	public StatusAlreadySetException(Throwable cause) {
		super(cause);
	}

}
