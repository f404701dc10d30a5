package com.quatelor.statuscontroller.api.monitors;

import com.quatelor.statuscontroller.api.Status;

/**
 * The status monitor methods themselves are intentionally not part of
 * {@link com.quatelor.statuscontroller.api.IStatusController}
 * to emphasise a distinction of both use cases.
 * It assists a task to set and clear statuses. On closing the monitor, all active
 * statuses are cleared. <br>
 * Conceptually, this can be understood as means of determining the scope of a status.
 * The concrete implementation ensures that a status can only be touched by its own monitor.
 *
 */
public interface IStatusMonitor {

	/**
	 * Sets the specified <code>status</code>.
	 * 
	 * @param status
	 *            the status to set active
	 */
	public void set(Status status);

	/**
	 * Clears the specified <code>status</code>.
	 * 
	 * @param status
	 *            the status to clear
	 */
	public void clear(Status status);
}
