package com.quatelor.statuscontroller.api.monitors;

import com.quatelor.statuscontroller.api.Status;

/**
 * Can be used to publish {@link Status Status}.
 * <p>
 * Call {@link #set(Status)} to set a {@link Status} and {@link #clear(Status)} to clear it.
 * </p>
 * 
 * @see IStatusController
 */
public interface IStatusMonitor {

	/**
	 * Sets the given {@link Status}.
	 *
	 * @param status
	 *            to set.
	 */
	void set(Status status);

	/**
	 * Sets the given {@link Status} with a comment to the event.
	 *
	 * @param status
	 *            to set.
	 * @param comment
	 *            describing what the status is about or {@code null}.
	 */
	void set(Status status, String comment);

	/**
	 * Sets the given {@link Status} with a comment and possible additional information to the event.
	 *
	 * @param status
	 *            to set.
	 * @param comment
	 *            describing what the status is about or {@code null}.
	 * @param additionalInformation
	 *            is additional information according to the event or {@code null}.
	 */
	void set(Status status, String comment, Object additionalInformation);

	/**
	 * Clears the given {@link Status}.
	 *
	 * @param status
	 *            to clear.
	 */
	void clear(Status status);

	/**
	 * Clears the given {@link Status} with a comment to the event.
	 *
	 * @param status
	 *            status to clear.
	 * @param comment
	 *            describing what the status is about or {@code null}.
	 */
	void clear(Status status, String comment);

	/**
	 * Clears the given {@link Status} with a comment to the event and possible additional information.
	 *
	 * @param status
	 *            to clear.
	 * @param comment
	 *            describing what the status is about or {@code null}.
	 * @param additionalInformation
	 *            is additional information according to the event or {@code null}.
	 */
	void clear(Status status, String comment, Object additionalInformation);

	/**
	 * Indicates whether the given {@link Status} is set by this monitor.
	 *
	 * @param status
	 *            to check.
	 */
	boolean isSet(Status status);
}
