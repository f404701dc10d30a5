/*
 * Gathers statuses from a station observer, a task observer and the scoped monitors handed to task
 * instances, keeps the set statuses and their active groups, and tells registered listeners of
 * each set and clear. The three setters must run before activate. activate wires the observers,
 * the per-task injector configuration and a project listener, and deactivate unregisters them. A
 * change of active project clears every status and makes both observers report the current state
 * again. set, clear and isSet share one lock, and listeners are called while it is held.
 */
package com.quatelor.statuscontroller.impl;

import com.google.inject.AbstractModule;
import com.quatelor.project.provider.IProject;
import com.quatelor.project.provider.IProjectManager;
import com.quatelor.project.provider.ProjectManagerListener;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.IStationProvider;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.IStatusListener;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusEvent;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.monitors.IGlobalStatusMonitor;
import com.quatelor.statuscontroller.api.monitors.ScopedStatusMonitor;
import com.quatelor.task.provider.IExtendedTaskManager;
import com.quatelor.task.provider.ITaskInfo;
import com.quatelor.task.provider.ITaskInstanceID;
import com.quatelor.task.provider.TaskInstanceConfigurationProviderAdapter;
import com.quatelor.task.provider.behaviors.ITaskBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatusControllerImpl implements IStatusController, IGlobalStatusMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(StatusControllerImpl.class);

    private IStationProvider _stationProvider;
    private IExtendedTaskManager _taskManager;
    private IProjectManager _projectManager;
    private StationObserver _stationObserver;
    private TaskObserver _taskObserver;

    private TaskInstanceConfigurationProviderAdapter _injectorConfig;

    private ProjectManagerListener _projectChangeObserver;

    /**
     * The copy-on-write list lets listeners be added or removed without the lock while a
     * notification loop is iterating over it.
     */
    private final List<IStatusListener> _statusListeners = new CopyOnWriteArrayList<IStatusListener>();
    /**
     * Each equal status is held once, so setting it twice and clearing it once removes it.
     */
    private final Set<Status> _setStatuses = new HashSet<Status>();

    /**
     * Holds the groups of the statuses in _setStatuses. set adds to it, and clear rebuilds it from
     * the statuses that remain.
     */
    private Set<StatusGroup> _activeStatusGroups = new HashSet<StatusGroup>();

    /************************************************************************/
    /** Service lifecycle methods */
    /************************************************************************/
    public void setStationProvider(final IStationProvider stationProvider) {
        _stationProvider = stationProvider;
    }

    public void setTaskManager(final IExtendedTaskManager taskManager) {
        _taskManager = taskManager;
    }

    public void setProjectManager(final IProjectManager projectManager) {
        _projectManager = projectManager;
    }

    public void activate() {
        // The task observer must exist before the injector configuration is registered, because
        // each task instance's configuration registers its monitor with it.
        _taskObserver = new TaskObserver(this, _taskManager, _stationProvider.getStation());
        initInjectorConfiguration();
        _taskObserver.init();

        // Building the station observer at once sets statuses for the current boot and state port
        // states, so it comes after this controller's fields are ready.
        _stationObserver = new StationObserver(this, _stationProvider.getStation());
        // Registered last, because resetAll refreshes both observers and needs both of them built.
        initProjectChangeObserver();
    }

    private void initProjectChangeObserver() {
        _projectChangeObserver = new ProjectManagerListener() {

            /**
             * {@inheritDoc}
             * 
             */
            public void onActiveProjectChanged(final IProject activeProject) {
                resetAll();
            }

        };
        LOG.debug("StatusController project change observer initialized");
        _projectManager.addProjectManagerListener(_projectChangeObserver);
    }

    private void initInjectorConfiguration() {
        _injectorConfig = new TaskInstanceConfigurationProviderAdapter() {
            @Override
            public AbstractModule getInjectorConfiguration(final ITaskInfo taskinfo, final ITaskInstanceID instanceId,
                    final ITaskBehavior taskBehavior) {

                // Each task instance gets its own scoped monitor that forwards to this controller,
                // registered with the task observer under the instance ID.
                final ScopedStatusMonitor scopedStatusMonitor = new ScopedStatusMonitor(StatusControllerImpl.this);
                _taskObserver.registerScopedStatusMonitor(scopedStatusMonitor, instanceId);

                LOG.trace("setting status controller injector configuration for "
                        + taskinfo.getMainTaskClass().getName());
                return new StatusControllerInjectorConfiguration(scopedStatusMonitor, StatusControllerImpl.this);
            }
        };
        _taskManager.addTaskInstanceConfigurationProvider(_injectorConfig);
        LOG.trace("status controller configuration provider for injection successfully created");
    }

    public void deactivate() {
        // The observers stop listening first, then the registrations made in activate are undone.
        _stationObserver.close();
        _taskObserver.close();

        _taskManager.removeTaskInstanceConfigurationProvider(_injectorConfig);
        _projectManager.removeProjectManagerListener(_projectChangeObserver);
    }

    /************************************************************************/
    /** IStatusController methods */
    /************************************************************************/

    @Override
    public void addStatusListener(final IStatusListener listener) {
        _statusListeners.add(listener);
    }

    @Override
    public void removeStatusListener(final IStatusListener listener) {
        _statusListeners.remove(listener);
    }

    /************************************************************************/
    /** IGlobalStatusMonitor methods */
    /************************************************************************/

    @Override
    public synchronized Set<StatusGroup> getActiveStatusGroups() {
        // Returns a copy, so the caller gets a snapshot that later set or clear calls do not
        // change and that the caller cannot modify.
        return Collections.unmodifiableSet(new HashSet<StatusGroup>(_activeStatusGroups));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(final Status status) {
        set(status, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(final Status status, final String comment) {
        set(status, comment, null);
    }

    @Override
    public synchronized void set(final Status status, final String comment, final Object additionalInformation) {
        if (status == null) {
            return;
        }

        LOG.trace("Setting status: {}", status);

        // The flag is true only when the status is new and its group was not yet active. For
        // example, with status A of group WARNING_NON_CRITICAL set, setting B of the same group
        // adds B but leaves the flag false.
        boolean causesStateChange = false;
        if (_setStatuses.add(status)) {
            if (_activeStatusGroups.add(status.getStatusGroup())) {
                causesStateChange = true;
            }
        }

        // Listeners are notified even when the status was already set, with the flag false.
        final StatusEvent statusEvent = new StatusEvent(status, causesStateChange, comment, additionalInformation);
        notifyOnStatusSetListeners(statusEvent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear(final Status status) {
        clear(status, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear(final Status status, final String comment) {
        clear(status, comment, null);
    }

    @Override
    public synchronized void clear(final Status status, final String comment, final Object additionalInformation) {
        if (status == null) {
            return;
        }

        LOG.trace("Clearing status: {}", status);

        boolean changedActiveStatusGroups = false;
        if (_setStatuses.remove(status)) {

            // The groups are rebuilt rather than the cleared status's group removed, because other
            // statuses may share that group. For example, with A and B both ERROR_GENERAL,
            // clearing A leaves the group active and the flag false, and clearing B afterwards
            // sets the flag true.
            _activeStatusGroups = extractStatusGroups(_setStatuses);
            if (!_activeStatusGroups.contains(status.getStatusGroup())) {
                changedActiveStatusGroups = true;
            }

        }

        // The event fires even for a status that was not set, with the flag false.
        final StatusEvent statusEvent = new StatusEvent(status, changedActiveStatusGroups, comment,
            additionalInformation);
        notifyOnStatusClearedListeners(statusEvent);
    }

    private Set<StatusGroup> extractStatusGroups(final Set<Status> statuses) {
        final Set<StatusGroup> statusGroups = new HashSet<StatusGroup>();
        for (final Status status : statuses) {
            statusGroups.add(status.getStatusGroup());
        }
        return statusGroups;
    }

    @Override
    public synchronized boolean isSet(final Status status) {
        return _setStatuses.contains(status);
    }

    /**
     * Runs on an active project change. It drops every status, then the observers refresh and set
     * again whatever still applies.
     */
    private void resetAll() {
        LOG.trace("reset statusController.");
        clearAll();
        _stationObserver.refresh();
        _taskObserver.refresh();
    }

    private synchronized void clearAll() {
        _activeStatusGroups.clear();
        // The loop iterates a copy because each clear call removes from _setStatuses. The calls
        // re-enter the lock already held here.
        final List<Status> statusList = new ArrayList<Status>(_setStatuses);
        for (final Status status : statusList) {
            clear(status, "Cleared because of project synchronization");
        }
    }

    private void notifyOnStatusSetListeners(final StatusEvent statusEvent) {
        for (final IStatusListener listener : _statusListeners) {
            try {
                listener.onStatusSet(statusEvent);
            }
            catch (final Exception e) {
                // A listener that throws is logged and skipped, so the remaining listeners still
                // receive the event.
                LOG.warn("Notifying listener " + listener + " caused an error", e);
            }
        }
    }

    private void notifyOnStatusClearedListeners(final StatusEvent statusEvent) {
        for (final IStatusListener listener : _statusListeners) {
            try {
                listener.onStatusCleared(statusEvent);
            }
            catch (final Exception e) {
                LOG.warn("Notifying listener " + listener + " caused an error", e);
            }
        }
    }
}
