package com.quatelor.statuscontroller.api;

import java.io.Serializable;

/**
 * A status group is a category for assigned {@link Status Status} (e.g. "error" for any error messages, "warning" for
 * all warnings). It is not used to identify different types of {@link Status Status}, but to handle them in a more
 * general way.
 * <p>
 * A default set of status groups is provided via static fields. Depending on your application you might want to use your
 * own extended set of status groups.
 * </p>
 */
public final class StatusGroup implements Serializable {

	/**
	 * Status group for errors severe enough to stop all motion.
	 */
	public static final StatusGroup SAFETY_STOP = new StatusGroup("SAFETY_STOP");

	/**
	 * Status group for general errors that are less severe than {@link #SAFETY_STOP}.
	 */
	public static final StatusGroup ERROR_GENERAL = new StatusGroup("ERROR_GENERAL");

	/**
	 * Status group for critical warnings.
	 */
	public static final StatusGroup WARNING_CRITICAL = new StatusGroup("warning_critical");

	/**
	 * Status group for non-critical warnings.
	 */
	public static final StatusGroup WARNING_NON_CRITICAL = new StatusGroup("warning_non_critical");

	/**
	 * Status group indicating that an application is running.
	 */
	public static final StatusGroup APPLICATION_RUNNING = new StatusGroup("application_running");

	/**
	 * Status group indicating that an application is ready.
	 */
	public static final StatusGroup APPLICATION_READY = new StatusGroup("application_ready");

	/**
	 * Status group indicating that the user has to do some action with the HMI interface of the robot.
	 */
	public static final StatusGroup INTERACTION_REQUIRED_HMI = new StatusGroup("interaction_required_hmi");

	/**
	 * Status group indicating that the user has to do some action on the haptic interface of the robot.
	 */
	public static final StatusGroup INTERACTION_REQUIRED_HAPTIC = new StatusGroup("interaction_required_haptic");

	/**
	 * Status group indicating that human-robot collaboration is active.
	 */
	public static final StatusGroup HRC_ACTIVE = new StatusGroup("hrc_active");

	private static final long serialVersionUID = 1L;

	/**
	 * Never null, because the constructor rejects null ids.
	 */
	private final String _id;

	/**
	 * Creates a new status group with the given id.
	 *
	 * @param id
	 *            any String representing the id (e.g. "error"). Must <b>not</b> be {@code null}.
	 * @throws IllegalArgumentException
	 *             if {@code id} {@code == null}.
	 */
	public StatusGroup(final String id) {
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}

		_id = id;
	}

	/**
	 * Returns the id of this group.
	 */
	public String getId() {
		return _id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends on the id alone, which matches equals. For id "a": 31 * 1 +
		// "a".hashCode() = 31 + 97 = 128.
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		return result;
	}

	/**
	 * Groups are equal when their ids match exactly, including case, so "ERROR_GENERAL" and
	 * "error_general" are different groups. Compare with equals, not ==, because a deserialized or
	 * newly built group with the same id is a separate instance.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The class is final, so this check gives the same result as instanceof.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StatusGroup other = (StatusGroup) obj;
		if (_id == null) {
			if (other._id != null) {
				return false;
			}
		} else if (!_id.equals(other._id)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("StatusGroup [id=").append(_id).append("]").toString();
	}
}
