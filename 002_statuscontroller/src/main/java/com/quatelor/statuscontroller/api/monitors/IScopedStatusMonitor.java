package com.quatelor.statuscontroller.api.monitors;

/**
 * Marker interface for status monitors whose set {@link Status Status} are bound to the monitor's own scope.
 */
public interface IScopedStatusMonitor extends IStatusMonitor {

}
