package com.quatelor.statuscontroller.api;

/**
 * Represents a status which is set by the application and serves for
 * informational purposes. <br>
 * Examples: <br>
 * If the userframe is set to the tool frame the corresponding status associated
 * to that functionality is activated. If the drive is heating up the status
 * associated to that functionality is activated.
 * <p>
 * Status does not override equals or hashCode, so the controller's sets compare statuses by
 * identity. Two statuses with the same group and description are distinct, and the same object
 * must be used to set, test and clear.
 */
public final class Status {

	private final StatusGroup _statusGroup;
	private final String _description;
	
	/**
	 * Creates a new status in the specified <code>statusGroup</code>.
	 * Equivalent to {@link #Status(StatusGroup, String)} with
	 * <code>description = null</code>
	 * 
	 * @param statusGroup
	 *            the group to which the status belongs to
	 * @see #Status(StatusGroup, String)
	 */
	public Status(StatusGroup statusGroup) {
		this(statusGroup, null);
	}
	
	/**
	 * Creates a new status in the specified <code>statusGroup</code> with a
	 * custom <code>description</code>.
	 * 
	 * @param statusGroup
	 *            the group to which the status belongs to
	 * @param description
	 *            a custom description for this status (may be <code>null</code>)
	 * @see #Status(StatusGroup)
	 */
	public Status(StatusGroup statusGroup, String description) {
		
		// Only the description may be null. toString, StatusEvent and the controller's group
		// tracking all read the group.
		if (statusGroup == null) {
			throw new IllegalArgumentException("statusGroup is null");
		}
		
		_statusGroup = statusGroup;
		_description = description;
	}

	/**
	 * Gets the group to which this status belongs to.
	 * 
	 * @return the group to which this status belongs
	 */
	public StatusGroup getStatusGroup() {
		return _statusGroup;
	}

	/**
	 * Returns a custom description for this status which may be
	 * <code>null</code>.
	 * 
	 * @return the custom description for this status or <code>null</code>
	 */
	public String getDescription() {
		return _description;
	}
	
	@Override
	public String toString() {
		// A null description is appended as the text null, giving "Status: <group id>.null".
		return new StringBuilder().append("Status: ").append(_statusGroup.getId()).append(".")
				.append(getDescription()).toString();
	}
	
	

}
