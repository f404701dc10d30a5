package com.quatelor.statuscontroller.api;

import java.util.Date;

/**
 * Represents an event regarding a {@link Status}.
 *
 */
public class StatusEvent {

	private final StatusGroup _statusGroup;
	/**
	 * Stamped when the event is built, which happens inside the controller's set or clear before
	 * any listener is called.
	 */
	private final Date _date = new Date();
	private final String _statusDescription;
	/**
	 * The controller passes true when a set is the first active status of its group, or when a
	 * clear removes the last one.
	 */
	private final boolean _hasChangedActiveStatusGroups;

	/**
	 * Creates a new status event.
	 * 
	 * @param status
	 *            The status
	 * @param hasChangedActiveStatusGroups
	 *            indicator if by setting or clearing this status the set of
	 *            active status groups changed
	 */
	public StatusEvent(Status status, boolean hasChangedActiveStatusGroups) {
		// A null status throws NullPointerException here. Only the group and description are
		// copied, so a listener cannot get the Status object back from the event.
		_statusGroup = status.getStatusGroup();
		_hasChangedActiveStatusGroups = hasChangedActiveStatusGroups;
		_statusDescription = status.getDescription();
	}

	/**
	 * Gets the date when this event occurred.
	 * 
	 * @return the date when this event occurred
	 */
	public Date getDate() {
		return _date;
	}

	/**
	 * Gets the group of the {@link Status}.
	 * 
	 * @return Status group of the status
	 */
	public StatusGroup getStatusGroup() {
		return _statusGroup;
	}

	/**
	 * Get a flag indicating if this status event has changed the active
	 * status groups. <br>
	 * For set events a new status group became active, for cleared events
	 * the status group of the status became inactive.
	 * 
	 * @return <code>true</code> if the active status groups changed,
	 *         <code>false</code> otherwise
	 */
	public boolean hasChangedActiveStatusGroups() {
		return _hasChangedActiveStatusGroups;
	}

	/**
	 * Get the description from the {@link Status}.
	 * 
	 * @return Custom string description for the status
	 */
	public String getStatusDescription() {
		return _statusDescription;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("StatusEvent [_statusGroup=").append(_statusGroup)
				.append(", _date=").append(_date).append(", ")
				.append("_statusDescription=").append(_statusDescription).append("]").toString();
	}
}
