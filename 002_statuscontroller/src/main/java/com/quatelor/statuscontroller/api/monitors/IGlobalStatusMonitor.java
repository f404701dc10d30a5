package com.quatelor.statuscontroller.api.monitors;

/**
 * Marker interface for global status monitors.
 */
public interface IGlobalStatusMonitor extends IStatusMonitor {

}
