package com.quatelor.statuscontroller.api.monitors;

import com.quatelor.statuscontroller.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IScopedStatusMonitor}.
 * <p>
 * This implementation uses a (delegate) {@link IStatusMonitor} to publish its {@link Status Status}. To discern the
 * {@link Status Status} set by different instances of this class delegating to the same {@link IStatusMonitor
 * IStatusMonitor}, it internally wraps the {@link Status Status} passed to its {@code set()} methods.
 * </p>
 * <p>
 * Any {@link Status Status} set by <b>this</b> instance can <b>only</b> be cleared by <b>this</b> instance.
 * </p>
 * <p>
 * Call {@link #close()} to clear all {@link Status Status} set by this instance.
 * </p>
 */
public final class ScopedStatusMonitor implements IScopedStatusMonitor {

	private static final Logger LOG = LoggerFactory.getLogger(ScopedStatusMonitor.class);

	/**
	 * Maps each caller status to the private copy sent to the delegate. Lookup follows Status
	 * equals/hashCode, so equal caller instances share one copy.
	 */
	private final Map<Status, Status> _statusMap = new HashMap<>();

	private final IStatusMonitor _delegate;

	/**
	 * Once false, it never becomes true again; set, clear and isSet then throw
	 * IllegalStateException.
	 */
	private boolean _open = true;

	/**
	 * Creates a new monitor delegating to the given {@link IStatusMonitor delegate}.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code delegate == null}.
	 */
	public ScopedStatusMonitor(final IStatusMonitor delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		_delegate = delegate;
	}

	@Override
	public void set(final Status status) {
		this.set(status, null);
	}

	@Override
	public void set(final Status status, final String comment) {
		this.set(status, comment, null);
	}

	@Override
	public void set(final Status status, final String comment, final Object additionalInformation) {
		// A null status is ignored even on a closed monitor, because checkOpen is not reached.
		if (status == null) {
			LOG.debug("Cannot set null status.");
			return;
		}
		Status delegateStatus;
		// Only the map is guarded. The delegate is called after the lock is released.
		synchronized (this) {
			checkOpen();
			delegateStatus = _statusMap.get(status);
			if (delegateStatus == null) {
				// use a new status instance to discern different instances
				// since users might pass equal instances (and later clear/replace them etc.)
				delegateStatus = new Status(status.getStatusGroup(), status.getDescription());
				_statusMap.put(status, delegateStatus);
			}
		}
		// delegate the mapped status
		_delegate.set(delegateStatus, comment, additionalInformation);
	}

	@Override
	public void clear(final Status status) {
		this.clear(status, null);

	}

	@Override
	public void clear(final Status status, final String comment) {
		clear(status, comment, null);
	}

	@Override
	public void clear(final Status status, final String comment, final Object additionalInformation) {
		if (status == null) {
			LOG.debug("Cannot clear null status.");
			return;
		}
		Status mappedStatus;
		synchronized (this) {
			checkOpen();
			// Clearing drops the mapping, so a later set of the same status creates a new copy.
			// Repeated sets without a clear re-send the same copy.
			mappedStatus = _statusMap.remove(status);
			if (mappedStatus == null) {
				// always delegate, using a new status instance that was never set by this monitor
				mappedStatus = new Status(status.getStatusGroup(), status.getDescription());
			}
		}
		// delegate the mapped status
		_delegate.clear(mappedStatus, comment, additionalInformation);
	}

	@Override
	public synchronized boolean isSet(final Status status) {
		checkOpen();
		final Status setStatus = _statusMap.get(status);
		if (setStatus != null) {
			// Returns the delegate's view of the copy. It is false when this monitor never set the
			// status or has cleared it.
			return _delegate.isSet(setStatus);
		}
		return false;
	}

	/**
	 * Clears all {@link Status Status} currently set and denies
	 * {@link #set(Status, String, Object) setting}/{@link #clear(Status, String, Object) clearing} of status from now
	 * on.
	 */
	public void close() {
		final List<Status> statusesToClear;
		synchronized (this) {
			// A repeated close returns quietly instead of throwing, and does not clear anything
			// again.
			if (!_open) {
				return;
			}
			_open = false;
			// copy the values so the delegate can be called outside the lock
			statusesToClear = new ArrayList<>(_statusMap.values());
		}
		for (final Status status : statusesToClear) {
			// The map is not emptied, but every later use throws, so it is never read again.
			_delegate.clear(status);
		}
	}

	/**
	 * Intrinsic locks are reentrant, so calling this from inside the synchronized blocks does not
	 * block.
	 */
	private synchronized void checkOpen() {
		if (!_open) {
			throw new IllegalStateException(new StringBuilder("Use of closed ").append(
					ScopedStatusMonitor.class.getSimpleName()).toString());
		}
	}

}
