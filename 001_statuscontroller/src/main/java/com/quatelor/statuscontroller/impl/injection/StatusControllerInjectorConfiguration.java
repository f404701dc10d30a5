/*
 * A Guice module that binds the status controller and one instance's status monitor to fixed
 * objects. An injector built with it hands out exactly those objects for IStatusController and
 * IStatusMonitor.
 */
package com.quatelor.statuscontroller.impl.injection;

import com.google.inject.AbstractModule;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.monitors.IStatusMonitor;

public class StatusControllerInjectorConfiguration extends AbstractModule
{

    private final IStatusMonitor _statusMonitor;
    private final IStatusController _statusController;

    public StatusControllerInjectorConfiguration(IStatusMonitor statusMonitor, IStatusController statusController)
    {
        _statusMonitor = statusMonitor;
        _statusController = statusController;
    }

    @Override
    protected void configure()
    {
        bind(IStatusController.class).toInstance(_statusController);
        // The monitor is bound under IStatusMonitor, so injected code sees no close method on that
        // type.
        bind(IStatusMonitor.class).toInstance(_statusMonitor);
    }

}
