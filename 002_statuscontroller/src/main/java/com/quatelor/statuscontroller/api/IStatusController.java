package com.quatelor.statuscontroller.api;

import java.util.Set;

/**
 * The status controller allows to notify about the change of internal states of your application.
 * <p>
 * {@link #addStatusListener(IStatusListener)} &amp; {@link #removeStatusListener(IStatusListener)} can be used to
 * register &amp; unregister {@link IStatusListener IStatusListeners} to get notified when a {@link Status} is
 * {@link IStatusListener#onStatusSet(StatusEvent) set} or
 * {@link IStatusListener#onStatusCleared(StatusEvent) cleared}.
 * </p>
 * <p>
 * {@link #getActiveStatusGroups()} can be used to obtain a {@link Set Set} of all active (i.e. not cleared)
 * {@link StatusGroup StatusGroups}.
 * </p>
 */
public interface IStatusController {

	/**
	 * Adds the given {@link IStatusListener} to the set of status listeners. The listener will be notified if any
	 * {@link Status} is set or cleared.
	 *
	 * @param l
	 *            {@link IStatusListener} to add.
	 */
	void addStatusListener(IStatusListener l);

	/**
	 * Removes the given {@link IStatusListener} from the set of status listeners.
	 *
	 * @param l
	 *            {@link IStatusListener} to remove.
	 */
	void removeStatusListener(IStatusListener l);

	/**
	 * Returns a {@link Set} containing the {@link StatusGroup StatusGroups} of all {@link Status Status} that are
	 * currently set.
	 */
	Set<StatusGroup> getActiveStatusGroups();
}
