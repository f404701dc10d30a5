/*
 * Gives each task instance its own closable status monitor when the task manager asks for that
 * instance's injector configuration, and closes the monitor when the instance is removed. Both
 * setters must be called before activate, which registers a configuration provider and a task
 * listener that also hooks into each task's instances. The provider and the cleaner share
 * _boundMonitors, keyed by instance ID. On deactivate, both are unregistered and any monitors
 * still bound are closed.
 */
package com.quatelor.statuscontroller.impl.injection;

import com.google.inject.AbstractModule;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.monitors.IClosableStatusMonitor;
import com.quatelor.task.provider.IExtendedTask;
import com.quatelor.task.provider.IExtendedTaskInstance;
import com.quatelor.task.provider.IExtendedTaskManager;
import com.quatelor.task.provider.ITaskInfo;
import com.quatelor.task.provider.ITaskInstanceHook;
import com.quatelor.task.provider.ITaskInstanceID;
import com.quatelor.task.provider.ITaskListener;
import com.quatelor.task.provider.TaskInstanceConfigurationProviderAdapter;
import com.quatelor.task.provider.behaviors.ITaskBehavior;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusControllerInjectorComponent
{
    private static final Logger LOG = LoggerFactory.getLogger(StatusControllerInjectorComponent.class);
    private IStatusController _statusController;
    private IExtendedTaskManager _taskManager;
    private StatusMonitorCleaner _statusMonitorCleaner;
    private TaskInstanceConfigurationProviderAdapter _configProvider;

    /**
     * An entry is added when an instance's injector configuration is built. It is removed when
     * that instance is removed or on deactivate. A concurrent map is used because the provider and
     * the cleaner touch it from their own callbacks.
     */
    private final Map<ITaskInstanceID, IClosableStatusMonitor> _boundMonitors = new ConcurrentHashMap<>();

    private class StatusControllerConfigurationProvider extends TaskInstanceConfigurationProviderAdapter
    {
        @Override
        public AbstractModule getInjectorConfiguration(ITaskInfo taskinfo, ITaskInstanceID instanceId,
                ITaskBehavior taskBehavior)
        {
            // Each call creates a new monitor, so two instances never share one. It is recorded
            // before the module is returned, so the cleaner can find and close it later.
            IClosableStatusMonitor scopedStatusMonitor = _statusController.createMonitor();
            _boundMonitors.put(instanceId, scopedStatusMonitor);
            LOG.trace("setting status controller injector configuration for "
                    + taskinfo.getMainTaskClass().getName());
            return new StatusControllerInjectorConfiguration(scopedStatusMonitor, _statusController);
        }
    }

    /**
     * Closes the status monitor bound to a task instance once that instance is removed.
     */
    private class StatusMonitorCleaner implements ITaskListener, ITaskInstanceHook
    {
        @Override
        public void onTasksCreated(IExtendedTask... tasks)
        {
            for (IExtendedTask task : tasks)
            {
                // Registering as instance listener on every task is what makes onInstanceRemoved
                // fire for that task's instances.
                task.addInstanceListener(this);
            }
        }

        @Override
        public void onTasksUnloaded(IExtendedTask... tasks)
        {
            for (IExtendedTask task : tasks)
            {
                // Once detached, removing an instance of this task no longer closes its monitor
                // here.
                task.removeInstanceListener(this);
            }
        }

        @Override
        public void onInstanceCreated(IExtendedTaskInstance instance)
        {
        }

        @Override
        public void onInstanceRemoved(IExtendedTaskInstance instance)
        {

            // Instances whose configuration was not built by this provider have no entry and are
            // skipped.
            if (_boundMonitors.containsKey(instance.getInstanceID()))
            {
                LOG.trace("Close ScopedStatusMonitor for IExtendedTaskInstance: " + instance.getInstanceID());
                // The monitor is closed first, and the mapping is then dropped so deactivate does
                // not close it a second time.
                _boundMonitors.get(instance.getInstanceID()).close();
                _boundMonitors.remove(instance.getInstanceID());
            }
        }

    }

    public void setTaskManager(IExtendedTaskManager taskManager)
    {
        _taskManager = taskManager;
    }

    public void setStatusController(IStatusController statusController)
    {
        _statusController = statusController;
    }

    /**
     * Needs both setters called first, since _taskManager is used directly here and
     * _statusController is used each time a configuration is requested.
     */
    public void activate()
    {
        _configProvider = new StatusControllerConfigurationProvider();
        _taskManager.addTaskInstanceConfigurationProvider(_configProvider);
        _statusMonitorCleaner = new StatusMonitorCleaner();
        _taskManager.addTaskListener(_statusMonitorCleaner);
        // Tasks loaded before activation, or kept over a deactivation, get the cleaner too.
        _statusMonitorCleaner.onTasksCreated(_taskManager.getTasks().toArray(new IExtendedTask[0]));
        LOG.trace("status controller configuration provider for injection successfully created");
    }

    /**
     * Unregistering first stops new monitors from being created while the remaining bound ones are
     * closed. The cleaner also leaves the loaded tasks.
     */
    public void deactivate()
    {
        _taskManager.removeTaskInstanceConfigurationProvider(_configProvider);
        _taskManager.removeTaskListener(_statusMonitorCleaner);
        _statusMonitorCleaner.onTasksUnloaded(_taskManager.getTasks().toArray(new IExtendedTask[0]));
        // These belong to instances not yet removed. Their removal hook no longer reaches the
        // cleaner, so they are closed here instead.
        for (IClosableStatusMonitor monitor : _boundMonitors.values())
        {
            monitor.close();
        }
        _boundMonitors.clear();
    }

}
