/*
 * Guice module given to each task instance. It binds IStatusController and IGlobalStatusMonitor to
 * the one shared controller instance, and IScopedStatusMonitor to the monitor created for that
 * task instance. Injected code therefore reaches a single global controller but its own scoped
 * monitor.
 */
package com.quatelor.statuscontroller.impl;

import com.google.inject.AbstractModule;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.monitors.IGlobalStatusMonitor;
import com.quatelor.statuscontroller.api.monitors.IScopedStatusMonitor;

public class StatusControllerInjectorConfiguration extends AbstractModule {

    private final IScopedStatusMonitor _scopedStatusMonitor;
    private final StatusControllerImpl _statusController;

    public StatusControllerInjectorConfiguration(final IScopedStatusMonitor scopedStatusMonitor,
            final StatusControllerImpl statusController) {
        _scopedStatusMonitor = scopedStatusMonitor;
        _statusController = statusController;
    }

    /*
     * (non-Javadoc)
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
        bind(IStatusController.class).toInstance(_statusController);
        bind(IGlobalStatusMonitor.class).toInstance(_statusController);
        bind(IScopedStatusMonitor.class).toInstance(_scopedStatusMonitor);
    }

}
