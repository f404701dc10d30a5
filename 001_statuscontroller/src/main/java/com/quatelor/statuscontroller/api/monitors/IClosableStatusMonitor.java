package com.quatelor.statuscontroller.api.monitors;

import com.quatelor.statuscontroller.api.Status;

/**
 * After close, ScopedStatusMonitor rejects set, clear and any further close with
 * IllegalStateException.
 */
public interface IClosableStatusMonitor extends IStatusMonitor {

	@Override
	void set(Status status);

	@Override
	void clear(Status status);
	
	/**
	 * Closes the status monitor, and thus clears any status set on this monitor.
	 */
	void close();

}
