package com.quatelor.statuscontroller.exception;

/**
 * Indicates that a Status which is not set was tried to be cleared.
 * <p>
 * Unchecked. Thrown when the controller does not hold the Status object being cleared, or when
 * a monitor clears a status it never set.
 */
public class StatusNotSetException extends RuntimeException {

	private static final long serialVersionUID = -6717164588310860854L;

	/**
	 * Creates a new exception instance with no message and no cause.
	 */
	public StatusNotSetException() {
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
	public StatusNotSetException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new exception instance with the specified message.
	 * 
	 * @param message
	 *            the message
	 */
	public StatusNotSetException(String message) {
		super(message);
	}

	/**
	 * Creates a new exception instance with the specified cause.
	 * 
	 * @param cause
	 *            the cause
	 */
	public StatusNotSetException(Throwable cause) {
		super(cause);
	}
}
