/*
 * Holds the set of active statuses and the groups they belong to, tells registered listeners about
 * each set and clear, and hands out scoped monitors. Each listener is wrapped in a
 * GroupSpecificStatusListener that filters events by group and is registered with an event
 * provider. set and clear change state while holding this object's lock, build a StatusEvent, and
 * pass it to every wrapper through a caller object. setTaskManager must run before activate, and
 * activate before any listener is added or any status is set or cleared, because the event
 * provider is created there.
 */
package com.quatelor.statuscontroller.impl;

import com.quatelor.common.events.IEventListener;
import com.quatelor.event.IEventCaller;
import com.quatelor.event.IListenerCallback;
import com.quatelor.event.SyncEventsProvider;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.IStatusListener;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusEvent;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.monitors.IClosableStatusMonitor;
import com.quatelor.statuscontroller.api.monitors.IStatusMonitor;
import com.quatelor.statuscontroller.exception.StatusAlreadySetException;
import com.quatelor.statuscontroller.exception.StatusNotSetException;
import com.quatelor.task.provider.IExtendedTaskManager;
import com.quatelor.task.provider.event.TaskSpecificListenerProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the controller functions for the currently
 * {@link com.quatelor.statuscontroller.api.Status statuses} of the application.
 * Also creates {@link com.quatelor.statuscontroller.api.monitors.IStatusMonitor accountable monitors} whose
 * statuses are cleared automatically when they are closed.
 * 
 *
 */
public final class StatusControllerImpl implements IStatusMonitor, IStatusController {
	
	private static final Logger LOG = LoggerFactory
			.getLogger(StatusControllerImpl.class);
	
	/**
	 * One wrapper per listener object. Adding the same listener again replaces its entry here and
	 * its registration. Synchronized, because listeners are added and removed from task threads.
	 */
	private final Map<IStatusListener, GroupSpecificStatusListener> _listenerMap = 
			Collections.synchronizedMap(new HashMap<IStatusListener, GroupSpecificStatusListener>());
	/**
	 * Null until activate runs, so addStatusListener, removeStatusListener, set and clear all
	 * dereference it only after activation.
	 */
	private SyncEventsProvider<GroupSpecificStatusListener> _eventProvider;
	/**
	 * Injected before activate, which hands it to the task-specific listener provider.
	 */
	private IExtendedTaskManager _taskManager;
	/**
	 * Status does not override equals, so membership is by object identity. Guarded by this
	 * object's lock, which the synchronized methods here and ScopedStatusMonitor's
	 * synchronized(_delegate) blocks both take.
	 */
	private final Set<Status> _setStatuses = new HashSet<Status>();
	/**
	 * Always holds exactly the groups of the statuses in _setStatuses. set adds to it, and clear
	 * replaces it with a freshly computed set.
	 */
	private Set<StatusGroup> _activeStatusGroups = new HashSet<StatusGroup>();
	
	/**
	 * Forwards an event to the wrapped listener only if the event's group is subscribed. An empty
	 * group set counts as subscribing to every group.
	 */
	public static class GroupSpecificStatusListener implements IEventListener, IStatusListener {
		
		private final Set<StatusGroup> _statusGroups;
		private final IStatusListener _statusListener;
		
		/**
		 * Creates a new listener for the given status groups with the given delegate.
		 * 
		 * @param statusGroups an empty set for all status groups
		 * @param statusListener the wrapped status listener
		 */
		public GroupSpecificStatusListener(Set<StatusGroup> statusGroups, IStatusListener statusListener) {
			
			_statusGroups = statusGroups;
			_statusListener = statusListener;
			
		}
		
		private boolean isSubscribed(final StatusGroup statusGroup) {
			
			// Example: with groups {A}, an event for B gives false and an event for A gives true.
			// With an empty set, every group gives true.
			if (!_statusGroups.isEmpty() && !_statusGroups.contains(statusGroup)) {
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		public void onStatusSet(StatusEvent statusEvent) {
			
			if (isSubscribed(statusEvent.getStatusGroup())) {
				_statusListener.onStatusSet(statusEvent);
			}
		}

		@Override
		public void onStatusCleared(StatusEvent statusEvent) {
			

			if (isSubscribed(statusEvent.getStatusGroup())) {
				_statusListener.onStatusCleared(statusEvent);
			}
		}
	}
	
	/**
	 * Carries one event so the provider can deliver it to each registered wrapper in turn.
	 */
	private static class OnStatusSetCaller implements IEventCaller<GroupSpecificStatusListener> {

		private final StatusEvent _statusEvent;
		
		public OnStatusSetCaller(final StatusEvent statusEvent) {
			_statusEvent = statusEvent;
		}
		
		@Override
		public void callFor(GroupSpecificStatusListener listener) {
			listener.onStatusSet(_statusEvent);			
		}
		
	}

	
	private static class OnStatusClearedCaller implements IEventCaller<GroupSpecificStatusListener> {

		private final StatusEvent _statusEvent;
		
		/**
		 * Creates a new on status cleared caller with the given event.
		 * 
		 * @param statusEvent the status event
		 */
		public OnStatusClearedCaller(final StatusEvent statusEvent) {
			_statusEvent = statusEvent;
		}
		
		@Override
		public void callFor(GroupSpecificStatusListener listener) {
			listener.onStatusCleared(_statusEvent);			
		}
		
	}
	
	public void setTaskManager(IExtendedTaskManager taskManager) {
		_taskManager = taskManager;
	}
	
	/**
	 * Method called on component activation.
	 */
	public void activate() {
		
		// The callback keeps _listenerMap in step when the provider itself drops a wrapper.
		final TaskSpecificListenerProvider<GroupSpecificStatusListener> listenerProvider = new TaskSpecificListenerProvider<GroupSpecificStatusListener>(_taskManager);
		listenerProvider.addListenerCallback(new IListenerCallback<GroupSpecificStatusListener>() {

			@Override
			public void onListenerAdded(GroupSpecificStatusListener listener,
					ThreadGroup threadGroup) {
				// nothing to do here.
			}

			@Override
			public void onListenerRemoved(GroupSpecificStatusListener listener,
					ThreadGroup threadGroup) {
				// the map is keyed by the wrapped listener, so the wrapper is removed by value
				_listenerMap.values().remove(listener);
			}
		});
		
		_eventProvider = new SyncEventsProvider<GroupSpecificStatusListener>(listenerProvider);
		
	}

	/**
	 * Method called on component deactivation.
	 */
	public void deactivate() {
		_eventProvider.dispose();
	}
	
	@Override
	public void addStatusListener(IStatusListener listener, StatusGroup... statusGroups) {
		
		// Duplicate groups collapse. Passing no groups leaves the set empty, which subscribes the
		// listener to all groups.
		final Set<StatusGroup> groupSet = new HashSet<StatusGroup>();
		Collections.addAll(groupSet, statusGroups);
		
		final GroupSpecificStatusListener groupSpecificListener = new GroupSpecificStatusListener(groupSet, listener);
		// put returns the earlier wrapper for the same listener. Unregistering that wrapper stops
		// the listener from being notified twice.
		final GroupSpecificStatusListener replacedListener = _listenerMap.put(listener, groupSpecificListener);
		if (replacedListener != null) {
			_eventProvider.getListenerProvider().removeListener(replacedListener);
		}
		_eventProvider.getListenerProvider().addListener(groupSpecificListener);
		
	}

	@Override
	public void removeStatusListener(IStatusListener listener) {
		
		// An unknown listener yields null, and then nothing is done.
		final GroupSpecificStatusListener groupSpecificListener = _listenerMap.remove(listener);
		
		if (groupSpecificListener != null) {
		
			_eventProvider.getListenerProvider().removeListener(groupSpecificListener);
	
			LOG.trace("Removed listener " + listener.toString() + " from all status groups.");
		}
	}

	@Override
	public synchronized Set<StatusGroup> getActiveStatusGroups() {
		// The copy is taken under the lock, so callers can iterate it later without holding the
		// lock.
		return Collections.unmodifiableSet(new HashSet<StatusGroup>(_activeStatusGroups));
	}

	@Override
	public synchronized Set<Status> getActiveStatuses() {
		return Collections.unmodifiableSet(new HashSet<Status>(_setStatuses));
	}

	@Override
	public synchronized Set<Status> getActiveStatuses(StatusGroup statusGroup) {
		
		final Set<Status> statuses = new HashSet<Status>();
		
		for (Status status : _setStatuses) {
			// Status rejects a null group on construction, so getStatusGroup() here is never null.
			// A null argument therefore matches no status.
			if (status.getStatusGroup().equals(statusGroup)) {
				statuses.add(status);
			}
		}
		
		return Collections.unmodifiableSet(statuses);
	}

	@Override
	public synchronized void set(Status status) {
		
		if (status == null) {
			throw new IllegalArgumentException("the status to be set must not be null");
		}
		
		LOG.trace("Setting status: {}", status);
		
		// add returns false only if this very object is already present. State is left unchanged
		// before the exception is thrown.
		if (!_setStatuses.add(status)) {
			throw new StatusAlreadySetException("cannot set status " + status + " because it is already set");
		} else {
			
			boolean causesStateChange = false;
			
			// add is true only for a group's first active status. Example: setting s1 in an idle
			// group G flags the change, while a later s2 in G does not.
			if (_activeStatusGroups.add(status.getStatusGroup())) { 
				causesStateChange = true;
			}
			
			final StatusEvent statusEvent = new StatusEvent(status, causesStateChange);
			// Listeners run while this controller's lock is held, so a listener that blocks also
			// holds up every other caller of the synchronized methods and of the monitors.
			_eventProvider.callListenersSync(new OnStatusSetCaller(statusEvent));
		}
	}

	@Override
	public synchronized void clear(Status status) {
		
		if (status == null) {
			throw new IllegalArgumentException("the status to be cleared must not be null");
		}
		
		LOG.trace("Clearing status: {}", status);
		
		boolean changedActiveStatusGroups = false;
		
		if (!_setStatuses.remove(status)) {
			throw new StatusNotSetException("the status " + status + " cannot be cleared because it is not set");
		} else {
			// The groups are rebuilt from the remaining statuses, because other statuses of the
			// same group may still be set. Example: with s1 and s2 in G, clearing s1 keeps G and
			// the flag stays false. Clearing s2 afterwards drops G and sets the flag to true.
			_activeStatusGroups = extractStatusGroups(_setStatuses);
			
			if (!_activeStatusGroups.contains(status.getStatusGroup())) {
				changedActiveStatusGroups = true;
			}
			
			final StatusEvent statusEvent = new StatusEvent(status, changedActiveStatusGroups);
			_eventProvider.callListenersSync(new OnStatusClearedCaller(statusEvent));
		}
	}

	@Override
	public synchronized boolean isSet(Status status) {
		
		if (status == null) {
			throw new IllegalArgumentException("status must not be null");
		}
		
		// An identity check: a different Status with the same group and description is not found.
		return _setStatuses.contains(status);
	}

	private Set<StatusGroup> extractStatusGroups(Set<Status> statuses) {
		final Set<StatusGroup> statusGroups = new HashSet<StatusGroup>();
		
		for (Status status : statuses) {
			statusGroups.add(status.getStatusGroup());
		}
		
		return statusGroups;
	}


	@Override
	public IClosableStatusMonitor createMonitor() {
		// Every call returns a new monitor that tracks only its own statuses and synchronizes on
		// this controller.
		return new ScopedStatusMonitor(this);
	}

}
