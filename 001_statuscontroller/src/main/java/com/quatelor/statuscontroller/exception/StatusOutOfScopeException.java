package com.quatelor.statuscontroller.exception;

/**
 * Indicates a status which was set or cleared outside of the scope.<br>
 * For example:<br>
 * if a status was set by a monitor which must be closed before the status can be cleared.
 * <p>
 * Unchecked. A monitor throws it when the status is already held through another path on set.
 * It also throws it on clear when the monitor recorded the status but the controller no longer
 * holds it, for example after a direct clear on the controller.
 */
public class StatusOutOfScopeException extends RuntimeException {
	
	private static final long serialVersionUID = 6013900485618315839L;
	
	/**
	 * Creates a new exception instance with no message and no cause.
	 */
	public StatusOutOfScopeException() {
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
	public StatusOutOfScopeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new exception instance with the specified message.
	 * 
	 * @param message
	 *            the message
	 */
	public StatusOutOfScopeException(String message) {
		super(message);
	}

	/**
	 * Creates a new exception instance with the specified cause.
	 * 
	 * @param cause
	 *            the cause
	 */
	public StatusOutOfScopeException(Throwable cause) {
		super(cause);
	}
	

}
