package com.quatelor.statuscontroller.impl;

import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.monitors.IClosableStatusMonitor;
import com.quatelor.statuscontroller.exception.StatusAlreadySetException;
import com.quatelor.statuscontroller.exception.StatusNotSetException;
import com.quatelor.statuscontroller.exception.StatusOutOfScopeException;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a delegator class for the {@link StatusControllerImpl}.
 * It tracks the set statuses of each monitor individually in order 
 * to clear its statuses when the monitor is closed.
 * 
 * Once the monitor is closed, it is no longer usable, as even if a new monitor is created for the delegate,
 * this monitor can only clear its own statuses.
 *
 */
public final class ScopedStatusMonitor implements IClosableStatusMonitor {

	/**
	 * Statuses set through this monitor and not yet cleared by it. close clears exactly these.
	 */
	private final Set<Status> _setStatuses = new HashSet<Status>();
	private final StatusControllerImpl _delegate;
	private boolean _open = true;

	/**
	 * Creates a new ScopedStatusMonitor with the given delegate onto which method calls are delegated.
	 * 
	 * @param delegate the delegate
	 */
	public ScopedStatusMonitor(StatusControllerImpl delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate must not be null");
		}
		
		_delegate = delegate;
	}


	@Override
	public void set(Status status) {
		
		if (status == null) {
			throw new IllegalArgumentException("the status to be set must not be null");
		}
		
		// Locks the same object the controller's synchronized methods use. Checking isSet and then
		// setting therefore cannot interleave with other monitors or direct calls. The lock is
		// reentrant, so the nested synchronized call does not block.
		synchronized (_delegate) {
			checkOpen();
			
			// The own-set check comes first, so setting twice through this monitor reports
			// StatusAlreadySetException rather than StatusOutOfScopeException.
			if (_setStatuses.contains(status)) {
				throw new StatusAlreadySetException("cannot set status " + status
						+ " because it is " + "already set on this monitor");
			} else if (_delegate.isSet(status)) {
				throw new StatusOutOfScopeException("cannot set status " + status + " because it "
						+ "has already been set by another monitor");
			} else {
				_setStatuses.add(status);
				_delegate.set(status);
			}
		}
	}


	@Override
	public void clear(Status status) {
		
		if (status == null) {
			throw new IllegalArgumentException("the status to be cleared must not be null");
		}
		
		synchronized (_delegate) {
			checkOpen();
			
			if (!_setStatuses.contains(status)) {
				throw new StatusNotSetException("the status " + status
						+ " cannot be cleared because it is not set on " + "this monitor");
			} else if (!_delegate.isSet(status)) {
				throw new StatusOutOfScopeException("cannot clear status " + status
						+ " on this monitor because it was " + "set on differen monitor");
			} else {
				_setStatuses.remove(status);
				_delegate.clear(status);
			}
		}

	}

	@Override
	public void close() {

		synchronized (_delegate) {
			
			if (!_open) {
				throw new IllegalStateException("Cannot close " + ScopedStatusMonitor.class.getSimpleName() 
						+ " because it is already closed");
			}
			
			// Marked closed before clearing. A listener called during the clears that calls back
			// into this monitor is then rejected by checkOpen.
			_open = false;
			
			for (Status status : _setStatuses) {
				_delegate.clear(status);
			}
		}

	}
	
	/**
	 * Callers hold the delegate lock, so this read is ordered with close.
	 */
	private void checkOpen() {
		
		if (!_open) {
			throw new IllegalStateException("Use of closed " + ScopedStatusMonitor.class.getSimpleName());
		}
	}
	
}
