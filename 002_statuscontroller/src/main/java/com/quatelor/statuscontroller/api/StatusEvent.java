package com.quatelor.statuscontroller.api;

import java.util.Date;

/**
 * {@link StatusEvent} containing information about a set or cleared {@link Status}.
 *
 * @see IStatusListener
 */
public class StatusEvent {

	private final StatusGroup _statusGroup;

	/**
	 * The date is taken when this event object is built, not when the status changed, so building
	 * the event later shifts its timestamp.
	 */
	private final Date _date = new Date();

	private final String _comment;

	private final String _description;

	private final boolean _hasChangedActiveStatusGroups;

	private final Object _additionalInformation;

	public StatusEvent(final Status status, final boolean hasChangedActiveStatusGroups, final String comment,
			final Object additionalInformation) {
		// The group and description are read from the status once, here; a null status throws
		// NullPointerException.
		_statusGroup = status.getStatusGroup();
		_hasChangedActiveStatusGroups = hasChangedActiveStatusGroups;
		_description = status.getDescription();
		_comment = comment;
		_additionalInformation = additionalInformation;
	}

	/**
	 * Returns the date the event was created.
	 */
	public Date getDate() {
		return _date;
	}

	/**
	 * Returns the {@link StatusGroup} associated with the event.
	 */
	public StatusGroup getStatusGroup() {
		return _statusGroup;
	}

	/**
	 * Returns {@code true} if, as a result of this event, the active {@link StatusGroup StatusGroups} have changed.
	 *
	 * @see IStatusController#getActiveStatusGroups()
	 */
	public boolean hasChangedActiveStatusGroups() {
		return _hasChangedActiveStatusGroups;
	}

	/**
	 * Returns a comment to the event or null if there is no comment.
	 */
	public String getComment() {
		return _comment;
	}

	/**
	 * Returns the description of the {@link Status} associated with the event.
	 */
	public String getStatusDescription() {
		return _description;
	}

	/**
	 * Returns an additional information object of the event or {@code null}.
	 */
	public Object getAdditionalInformation() {
		return _additionalInformation;
	}


	@Override
	public String toString() {
		// Only the group, comment and description are printed; the date, the flag and the
		// additional information are left out.
		return new StringBuilder("StatusEvent [_statusGroup=").append(_statusGroup).append(", _comment=").append(_comment)
				.append(", _description=").append(_description).append("]").toString();

	}

}
