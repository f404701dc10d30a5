/*
 * Keeps three application flags on the status monitor in step with the loaded tasks, their
 * instances and the station: ready, running, and finished with error. init registers a task
 * listener and a station listener, then feeds the tasks and instances already loaded through the
 * same listener paths. Task, instance, pause and station events all end in
 * updateApplicationStates, which rebuilds the ready and running flags from the operation mode, the
 * tracked instances, _hasApplication and the station's readiness. The instance set is guarded by
 * its own lock, the application flag by the object lock, and scoped monitors are closed when their
 * instance goes away.
 */
package com.quatelor.statuscontroller.impl;

import com.quatelor.roboticsAPI.applicationModel.tasks.RoboticsAPIBackgroundTask;
import com.quatelor.roboticsAPI.applicationServer.services.common.DeviceState;
import com.quatelor.roboticsAPI.applicationServer.services.common.StatePortInfo;
import com.quatelor.roboticsAPI.applicationServer.services.common.StatePortStateInfo;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.Station;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.StationDevice;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.StationListenerAdapter;
import com.quatelor.roboticsAPI.deviceModel.OperationMode;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.monitors.IStatusMonitor;
import com.quatelor.statuscontroller.api.monitors.ScopedStatusMonitor;
import com.quatelor.task.ITaskInstance;
import com.quatelor.task.ITaskInstanceStateListener;
import com.quatelor.task.TaskState;
import com.quatelor.task.provider.IExtendedTask;
import com.quatelor.task.provider.IExtendedTaskInstance;
import com.quatelor.task.provider.IExtendedTaskManager;
import com.quatelor.task.provider.ITaskInstanceHook;
import com.quatelor.task.provider.ITaskInstanceID;
import com.quatelor.task.provider.ITaskListener;
import com.quatelor.task.provider.pause.IPauseListener;
import com.quatelor.task.provider.pause.PauseState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskObserver
{
    private static final Logger LOG = LoggerFactory.getLogger(TaskObserver.class);

    /**
     * Only state port entries with this description ID cause a recompute in statePortChanged;
     * every other state port change is ignored.
     */
    private static final String STATE_PORT_ID_AXIS_NOT_MASTERED = "E_DSC_AXIS_POSITION_NOT_MASTERED";
    /**
     * APP_READY and APP_RUNNING are rebuilt on each update, while APP_FINISHED_WITH_ERROR is set
     * only when a failed application instance is removed, and cleared when a new instance is
     * tracked or tasks are unloaded.
     */
    private static final Status APP_READY = new Status(
            StatusGroup.APPLICATION_READY,
            "Application can be started");
    private static final Status APP_RUNNING = new Status(
            StatusGroup.APPLICATION_RUNNING,
            "Application running");
    private static final Status APP_FINISHED_WITH_ERROR = new Status(
            StatusGroup.ERROR_GENERAL,
            "Application finished with error");

    private final IStatusMonitor _statusMonitor;
    private final IExtendedTaskManager _taskManager;
    private final Station _station;
    /**
     * Both listener fields are assigned in init and are the same objects that close detaches.
     */
    private StationListenerAdapter _stationListenerAdapter;
    private TaskListener _taskListener;

    /**
     * Instances whose state and pause listeners are attached. Every read and write synchronizes on
     * the set itself, because HashSet has no locking of its own.
     */
    private final Set<IExtendedTaskInstance> _activeTaskInstances = new HashSet<>();
    /**
     * A monitor put here is closed and dropped when the instance with that ID is removed. Putting
     * a second one for the same ID replaces the first.
     */
    private final Map<ITaskInstanceID, ScopedStatusMonitor> _scopedStatusMonitors = new ConcurrentHashMap<>();
    /**
     * Written only by updateAvailableTaskInformation and read by updateApplicationStates, both
     * synchronized on this object.
     */
    private boolean _hasApplication = false;


    public TaskObserver(
            IStatusMonitor statusMonitor,
            IExtendedTaskManager taskManager,
            Station station)
    {
        _statusMonitor = statusMonitor;
        _taskManager = taskManager;
        _station = station;
    }

    /**
     * The task listener must exist before findInitialActiveTasks, which calls it directly.
     * Registering both listeners before seeding means tasks loaded meanwhile still produce events.
     */
    public void init()
    {
        _taskListener = new TaskListener();
        _taskManager.addTaskListener(_taskListener);

        _stationListenerAdapter = new StationListener();
        _station.addStationListener(_stationListenerAdapter);

        findInitialActiveTasks();
        updateApplicationStates();
    }

    /**
     * Rebuilds the ready and running flags on demand, using the same path as the event callbacks.
     */
    public void refresh()
    {
        updateApplicationStates();
    }

    /**
     * The observer takes over closing this monitor when the instance with this ID is removed.
     */
    public void registerScopedStatusMonitor(ScopedStatusMonitor scopedStatusMonitor, ITaskInstanceID taskInstanceID)
    {
        _scopedStatusMonitors.put(taskInstanceID, scopedStatusMonitor);
    }

    private void findInitialActiveTasks()
    {
        // Copying into an array gives the varargs onTasksCreated call all tasks at once and leaves
        // the loop below a fixed list.
        IExtendedTask[] initialTasks = _taskManager.getTasks().toArray(new IExtendedTask[0]);

        LOG.trace("initializing loaded tasks: " + initialTasks);

        // Existing tasks are treated as newly created: each gets the instance hook and
        // _hasApplication is recomputed.
        _taskListener.onTasksCreated(initialTasks);

        for (IExtendedTask task : initialTasks)
        {
            for (ITaskInstance taskInstance : task.getInstances())
            {
                if (IExtendedTaskInstance.class.isInstance(taskInstance))
                {
                    LOG.trace("initial task instance registered: " + ((IExtendedTaskInstance) taskInstance).getInstanceID());
                    // Existing instances go through the same hook as new ones. This adds them to
                    // the active set, attaches the listeners and recomputes the flags once per
                    // instance.
                    _taskListener.getTaskInstanceHook().onInstanceCreated((IExtendedTaskInstance) taskInstance);
                }
                else
                {
                    // A skipped instance is never tracked, so it can never count as running.
                    LOG.error("Cannot cast task instance '{}' of task '{}' to IExtendedTaskInstance. Ignoring this task and proceed.", taskInstance, task.getId());
                }
            }
        }
    }

    /** An application is available if at least one loaded task is not a background task. */
    synchronized private void updateAvailableTaskInformation()
    {
        // Example: with a background task and an application task loaded, the loop reaches the
        // application and sets true. With only background tasks, or none, it falls through to
        // false.
        Iterator<IExtendedTask> iterator = _taskManager.getTasks().iterator();

        while (iterator.hasNext())
        {
            IExtendedTask task = iterator.next();

            if (!isBackgroundTask(task))
            {
                _hasApplication = true;
                return;
            }
        }

        _hasApplication = false;
    }

    synchronized private void updateApplicationStates()
    {
        // Both flags need automatic mode. In AUT with one unpaused RUNNING application instance,
        // running is true and ready is false. In AUT with no running instance, an application
        // loaded and the station ready, ready is true. Outside AUT both are false and both flags
        // get cleared.
        boolean isAutomaticActive = _station.getOperationMode() == OperationMode.AUT;
        boolean running = isAutomaticActive && hasRunningTask();
        boolean ready = isAutomaticActive && _hasApplication && !running && isStationReady();

        // Clearing comes before setting, so a switch from ready to running removes APP_READY
        // before APP_RUNNING appears. The two flags are never both set after an update.
        clearObsoleteStates(running, ready);
        setNewStates(running, ready);
    }

    private void clearObsoleteStates(boolean running, boolean ready)
    {
        // The isSet checks here and in setNewStates skip calls that would not change the monitor.
        if (!ready && _statusMonitor.isSet(APP_READY))
        {
            _statusMonitor.clear(APP_READY);
        }
        if (!running && _statusMonitor.isSet(APP_RUNNING))
        {
            _statusMonitor.clear(APP_RUNNING);
        }
    }

    private void setNewStates(boolean running, boolean ready)
    {
        if (ready && !_statusMonitor.isSet(APP_READY))
        {
            _statusMonitor.set(APP_READY);
        }
        if (running && !_statusMonitor.isSet(APP_RUNNING))
        {
            _statusMonitor.set(APP_RUNNING);
        }
    }

    /**
     * The station is ready only when every movable device can move and all robots are mastered.
     */
    private boolean isStationReady()
    {
        boolean allMovableDevicesAreReadyToMove = _station.allMovableDevicesAreReadyToMove();
        boolean areAllRobotsMastered = _station.areAllRobotsMastered();

        if (allMovableDevicesAreReadyToMove && areAllRobotsMastered)
        {
            return true;
        }
        return false;
    }

    /**
     * Background tasks never count. One running application instance is enough, and the loop stops
     * at the first one. The set is iterated under its own lock, which guards its changes too.
     */
    private boolean hasRunningTask()
    {
        synchronized (_activeTaskInstances)
        {
            for (IExtendedTaskInstance taskInstance : _activeTaskInstances)
            {
                if (isBackgroundTask(taskInstance.getTask()))
                {
                    continue;
                }

                LOG.trace("TaskInstance(" + taskInstance + "): TaskState=" + taskInstance.getState() + "; pauseState=" + taskInstance.getPauseState());

                if (isRunning(taskInstance))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isBackgroundTask(IExtendedTask task)
    {
        // Assignability means subclasses of RoboticsAPIBackgroundTask count as background tasks
        // too.
        return RoboticsAPIBackgroundTask.class.isAssignableFrom(task.getTaskInfo().getMainTaskClass());
    }

    private boolean isRunning(IExtendedTaskInstance taskInstance)
    {
        // A running but paused instance counts as not running, so in AUT the ready flag can come
        // back while the instance is paused.
        boolean isRunning = taskInstance.getState() == TaskState.RUNNING
                && taskInstance.getPauseState() == PauseState.UNPAUSED;

        LOG.trace("isRunning (" + taskInstance + "): " + isRunning);

        return isRunning;
    }

    /**
     * This detaches the task and station listeners, the instance hook from the loaded tasks and the
     * state and pause listeners from the active instances. The status flags keep their last values.
     */
    public void close()
    {
        _station.removeStationListener(_stationListenerAdapter);
        _taskManager.removeTaskListener(_taskListener);

        // The cast holds because TaskListener always builds a TaskInstanceHook. Detaching covers
        // only the tasks loaded at the time of this call.
        final TaskInstanceHook taskInstanceHook = (TaskInstanceHook) _taskListener.getTaskInstanceHook();
        for (IExtendedTask task : _taskManager.getTasks())
        {
            task.removeInstanceListener(taskInstanceHook);
        }
        synchronized (_activeTaskInstances)
        {
            for (IExtendedTaskInstance taskInstance : _activeTaskInstances)
            {
                taskInstance.removeStateListener(taskInstanceHook._taskInstanceStateListener);
                taskInstance.removePauseListener(taskInstanceHook._pauseListener);
            }
        }
    }

    /**
     * A single hook is shared by every task, so one pair of state and pause listeners serves all
     * instances.
     */
    private class TaskListener implements ITaskListener
    {
        ITaskInstanceHook _taskInstanceHook;

        public TaskListener()
        {
            _taskInstanceHook = new TaskInstanceHook();
        }

        ITaskInstanceHook getTaskInstanceHook()
        {
            return _taskInstanceHook;
        }

        @Override
        public void onTasksCreated(final IExtendedTask... tasks)
        {
            for (IExtendedTask task : tasks)
            {
                LOG.trace("Add hook listener for IExtendedTask: " + task.getId());
                task.addInstanceListener(_taskInstanceHook);
            }
            updateAvailableTaskInformation();
        }

        @Override
        public void onTasksUnloaded(final IExtendedTask... tasks)
        {
            // Unloading tasks drops any earlier error flag before the hooks are removed and the
            // application flag is recomputed.
            if (_statusMonitor.isSet(APP_FINISHED_WITH_ERROR))
            {
                _statusMonitor.clear(APP_FINISHED_WITH_ERROR);
            }

            for (IExtendedTask task : tasks)
            {
                LOG.trace("Remove hook listener for IExtendedTask: " + task.getId());
                task.removeInstanceListener(_taskInstanceHook);
            }
            updateAvailableTaskInformation();
        }

    }

    private class TaskInstanceHook implements ITaskInstanceHook
    {

        /**
         * The old and new states are only logged; any change triggers a full recompute.
         */
        private final ITaskInstanceStateListener _taskInstanceStateListener = new ITaskInstanceStateListener()
        {
            @Override
            public void onStateChanged(final ITaskInstance taskInstance, final TaskState oldState,
                    final TaskState newState)
            {
                LOG.trace("Task State Changed ( " + taskInstance + "): " + oldState + " -> " + newState);
                updateApplicationStates();
            }
        };
        private final IPauseListener _pauseListener = new IPauseListener()
        {
            @Override
            public void onPauseStateChanged(PauseState oldState, PauseState newState)
            {
                LOG.trace("Pause State Changed: " + oldState + " -> " + newState);
                updateApplicationStates();
            }
        };

        @Override
        public void onInstanceCreated(IExtendedTaskInstance newInstance)
        {
            LOG.debug("Register State and Pause Listener for created IExtendedTaskInstance: " + newInstance.getInstanceID());
            synchronized (_activeTaskInstances)
            {
                // An instance that is already tracked returns here, before listeners are attached,
                // the error flag is cleared or states are updated. This keeps an instance seen
                // both in seeding and by the hook from getting duplicate listeners.
                if (_activeTaskInstances.contains(newInstance))
                {
                    return;
                }
                _activeTaskInstances.add(newInstance);
                newInstance.addStateListener(_taskInstanceStateListener);
                newInstance.addPauseListener(_pauseListener);
            }
            // A newly tracked instance replaces the previous error outcome, so the error flag is
            // cleared.
            if (_statusMonitor.isSet(APP_FINISHED_WITH_ERROR))
            {
                _statusMonitor.clear(APP_FINISHED_WITH_ERROR);
            }
            updateApplicationStates();
        }

        @Override
        public void onInstanceRemoved(IExtendedTaskInstance instance)
        {
            LOG.debug("Unregister State and Pause Listener for IExtendedTaskInstance: " + instance.getInstanceID());

            // A scoped monitor registered for this instance ID is closed and removed from the map
            // before the instance itself is dropped.
            if (_scopedStatusMonitors.containsKey(instance.getInstanceID()))
            {
                LOG.trace("Close ScopedStatusMonitor for IExtendedTaskInstance: " + instance.getInstanceID());
                ScopedStatusMonitor scopedStatusMonitor = _scopedStatusMonitors.get(instance.getInstanceID());
                scopedStatusMonitor.close();
                _scopedStatusMonitors.remove(instance.getInstanceID());
            }

            // A failed background task never sets the error flag; only application instances with
            // an error do.
            if ((instance.getError() != null) && !isBackgroundTask(instance.getTask()))
            {
                LOG.trace("Application " + instance + " finished with error, setting error status");
                _statusMonitor.set(APP_FINISHED_WITH_ERROR);
            }

            // The instance leaves the set before the recompute, so hasRunningTask no longer sees
            // it.
            synchronized (_activeTaskInstances)
            {
                _activeTaskInstances.remove(instance);
            }

            instance.removeStateListener(_taskInstanceStateListener);
            instance.removePauseListener(_pauseListener);

            updateApplicationStates();
        }

    }

    private class StationListener extends StationListenerAdapter
    {
        @Override
        public void stationMotionEnabledChanged(boolean motionEnabled)
        {
            LOG.trace("stationMotionEnabledChanged() received");
            updateApplicationStates();
        }

        @Override
        public void deviceStateChanged(StationDevice device, DeviceState newState)
        {
            LOG.trace("deviceStateChanged() received");
            updateApplicationStates();
        }

        @Override
        public void statePortChanged(String controllerName, StatePortInfo data)
        {
            // Each matching state entry triggers its own recompute, so a port change with two
            // matching entries updates the flags twice.
            for (StatePortStateInfo stateInfo : data.states)
            {
                if (STATE_PORT_ID_AXIS_NOT_MASTERED.equals(stateInfo.descriptionID))
                {
                    LOG.trace("statePortChanged() received and statePort " + STATE_PORT_ID_AXIS_NOT_MASTERED + " is contained.");
                    updateApplicationStates();
                }
            }
        }

    }

}
