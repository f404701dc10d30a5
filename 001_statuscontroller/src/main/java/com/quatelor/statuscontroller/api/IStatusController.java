package com.quatelor.statuscontroller.api;

import com.quatelor.statuscontroller.api.monitors.IClosableStatusMonitor;

import java.util.Set;

/**
 * Serves the controller functions for the current
 * {@link com.quatelor.statuscontroller.api.Status Statuses} of the application. <br>
 * Also creates {@link com.quatelor.statuscontroller.api.monitors.IStatusMonitor
 * status monitors} whose statuses are cleared automatically when they are
 * closed.
 *
 */
public interface IStatusController {

	/**
	 * Adds the specified <code>statusListener</code> for the specified
	 * <code>statusGroup</code>.
	 * <p>
	 * Note that Listeners <b>must not perform any blocking operations</b> as
	 * this may block the thread calling the method that generated the event.
	 * Furthermore Listeners must be removed using
	 * {@link #removeStatusListener(IStatusListener)} if they are no longer
	 * used. Otherwise they may lead to memory leaks.
	 * <p>
	 * <b>Note that the listener should be removed after its task is stopped if
	 * run asynchronously as otherwise memory leaks occur!</b>
	 * <p>
	 * Since the listeners are not executed asynchronously, no double-dispatch
	 * problem arises. However, methods on {@link IStatusController} must only be
	 * called with caution as it may cause deadlock problems (and thus blocking,
	 * see above).
	 * 
	 * @param statusListener
	 *            the listener to add
	 * @param statusGroups
	 *            the groups whose events should be received
	 */
	public void addStatusListener(IStatusListener statusListener, StatusGroup... statusGroups);

	/**
	 * Removes the specified <code>statusListener</code> from any
	 * {@link StatusGroup}.
	 * 
	 * @param statusListener
	 *            the listener to remove
	 */
	public void removeStatusListener(IStatusListener statusListener);

	/**
	 * Gets an immutable copy of the currently active status groups.
	 * 
	 * @return unmodifiable copy
	 */
	public Set<StatusGroup> getActiveStatusGroups();

	/**
	 * Gets an immutable copy of the currently active statuses from all Status
	 * Groups.
	 * 
	 * @return unmodifiable copy
	 */
	public Set<Status> getActiveStatuses();

	/**
	 * Gets an immutable copy of the currently active statuses from the
	 * specified status group.
	 * 
	 * @param statusGroup
	 *            - the groups of the statuses
	 * 
	 * @return unmodifiable copy
	 */
	public Set<Status> getActiveStatuses(StatusGroup statusGroup);

	/**
	 * Tests whether the specified <code>status</code> is set.
	 * 
	 * @param status
	 *            the status to be tested
	 * @return <code>true</code> if the status is set, <code>false</code> otherwise
	 */
	public boolean isSet(Status status);

	/**
	 * Creates a new {@link IClosableStatusMonitor} to which the status control is delegated.
	 * Statuses set on the monitor are cleared when {@link IClosableStatusMonitor#close()} is called.
	 * The monitor can be closed only once. Upon creation of the monitor
	 * {@link IClosableStatusMonitor#close()} must be called at all times.
	 * 
	 * @return the created monitor
	 */
	public IClosableStatusMonitor createMonitor();

}
