package com.quatelor.statuscontroller.api;

/**
 * Listener which is called when a status is set or unset.
 *
 */
public interface IStatusListener {

	/**
	 * Called when a status was set.
	 * 
	 * @param statusEvent
	 *            the status which was set.
	 */
	public void onStatusSet(StatusEvent statusEvent);

	/**
	 * Called when a status was cleared.
	 * 
	 * @param statusEvent
	 *            the status which was cleared.
	 */
	public void onStatusCleared(StatusEvent statusEvent);
}
