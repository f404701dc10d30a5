package com.quatelor.statuscontroller.impl;

import com.quatelor.roboticsAPI.applicationServer.services.common.ControllerInfo;
import com.quatelor.roboticsAPI.applicationServer.services.common.ConversionUtil;
import com.quatelor.roboticsAPI.applicationServer.services.common.StatePortInfo;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.Station;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.StationController;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.StationListenerAdapter;
import com.quatelor.roboticsAPI.controllerModel.Controller;
import com.quatelor.roboticsAPI.controllerModel.ControllerBootState;
import com.quatelor.roboticsAPI.controllerModel.StatePortData;
import com.quatelor.roboticsAPI.controllerModel.StatePortState;
import com.quatelor.roboticsAPI.controllerModel.sunrise.SunriseController;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.monitors.IStatusMonitor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors the boot states and state port states of a station's controllers as statuses on the
 * monitor. It keeps at most one status per key, so only changes reach the monitor.
 */
public final class StationObserver {
    private static final Logger LOG = LoggerFactory.getLogger(StationObserver.class);
    /**
     * Compared ignoring case. An Error on this port is reported as SAFETY_STOP instead of
     * ERROR_GENERAL.
     */
    private static final String SAFETY_STATE_PORT_IDENTIFIER = "samantha";
    private final IStatusMonitor _statusMonitor;
    private final Station _station;

    private final StationStatusListener _stationStatusListener;

    /**
     * Boot state statuses are keyed by controller name, and state port statuses by controller and
     * port name.
     */
    private Map<String, Status> _bootStateStatuses = new HashMap<>();
    private Map<String, Status> _statePortStatuses = new HashMap<>();

    /**
     * Constructor for the integration of state port evaluation.
     * 
     * @param statusMonitor
     *            The {@link IStatusMonitor} on which the state port status has
     *            to be set.
     * @param station
     *            The {@link Station} from which the state ports are to be
     *            read.
     */
    public StationObserver(final IStatusMonitor statusMonitor, final Station station) {
        _statusMonitor = statusMonitor;
        _station = station;
        _stationStatusListener = new StationStatusListener();
        // Stays registered until close() is called.
        _station.addStationListener(_stationStatusListener);
        initializeWarningsAndErrors();
    }

    /**
     * Forgets the tracked statuses without clearing them on the monitor, so the caller must clear
     * the monitor first. The rescan then sets again every non-Ready boot state and every port in
     * Warning or Error.
     */
    public void refresh() {
        _bootStateStatuses.clear();
        _statePortStatuses.clear();
        initializeWarningsAndErrors();
    }

    /**
     * Adds statuses to the status monitor based on the state of the controller
     * and the states of the state ports. All controllers of the station are
     * checked.
     */
    private void initializeWarningsAndErrors() {
        for (final StationController stationController : _station.getStationControllers()) {

            final Controller controller = stationController.getWrapperController();
            // Controllers that are not initialized or not a SunriseController get no initial
            // status. Listener events can still add one later.
            if (controller.isInitialized() && controller instanceof SunriseController) {
                final SunriseController sunriseController = (SunriseController) controller;

                updateBootStateStatus(sunriseController);
                updateStatePortStatuses(sunriseController);
            }
            else {
                LOG.info("Invalid controller state. Could not set initial statuses.");
            }
        }
    }

    /**
     * Evaluate the current boot state of the controller and update the
     * corresponding status.
     * 
     * @param controller
     *            The {@link Controller} for which the boot state has to be
     *            evaluated.
     */
    private void updateBootStateStatus(final Controller controller) {
        final ControllerBootState bootState = _station.getStationContext().getControllerInitializeBehavior()
                .getBootState(controller);
        setBootStateStatus(controller.getName(), bootState);
    }

    private void setBootStateStatus(final String controllerName, final ControllerBootState bootState) {
        // Ready maps to no status, which clears an earlier boot state status for this controller.
        final Status status = (bootState == ControllerBootState.Ready) ? null : new Status(
            StatusGroup.ERROR_GENERAL, "Boot State: " + bootState);

        setStatusIfNeeded(controllerName, status, _bootStateStatuses);
    }

    /**
     * Updates all statuses of state ports for this controller.
     * 
     * @param sunriseController
     *            {@link Controller}
     */
    private void updateStatePortStatuses(final SunriseController sunriseController) {
        for (final StatePortData portData : sunriseController.collectStatePortData()) {
            setStatePortStatus(sunriseController.getName(), ConversionUtil.newStatePortInfo(portData));
        }
    }

    private void setStatePortStatus(final String controllerName, final StatePortInfo info) {
        final String statePortMappingKey = getMappingKey(controllerName, info);
        final Status newStatus = determineNewStatus(info);

        setStatusIfNeeded(statePortMappingKey, newStatus, _statePortStatuses);
    }

    private String getMappingKey(final String controllerName, final StatePortInfo info) {
        // For example, controller "C1" with port "P1" gives the key "C1##P1".
        return controllerName + "##" + info.portName;
    }

    private Status determineNewStatus(final StatePortInfo info) {
        // Any port state other than Error or Warning yields null, which clears an earlier status
        // for this port.
        Status newStatus = null;
        if (info.portState == StatePortState.Error) {
            if (isSafetyStatePort(info)) {
                newStatus = new Status(StatusGroup.SAFETY_STOP, "Safety State Port Error: " + info.portName);
            }
            else {
                newStatus = new Status(StatusGroup.ERROR_GENERAL, "State Port Error: " + info.portName);
            }
        }
        else if (info.portState == StatePortState.Warning) {
            newStatus = new Status(StatusGroup.WARNING_NON_CRITICAL, "State Port Warning: " + info.portName);
        }
        return newStatus;
    }

    private boolean isSafetyStatePort(final StatePortInfo info) {
        return info.portName.equalsIgnoreCase(SAFETY_STATE_PORT_IDENTIFIER);
    }

    /**
     * A null status clears and forgets the old one. A new key is stored and set. A change of group
     * replaces the status, with the old one cleared before the new one is set. If the group is the
     * same, the old status stays on the monitor even when its text differs, for example between
     * two non-Ready boot states.
     */
    private void setStatusIfNeeded(final String key, final Status newStatus, final Map<String, Status> statusMap) {
        final Status oldStatus = statusMap.get(key);
        if (newStatus == null) {
            if (oldStatus == null) {
                return;
            }

            statusMap.remove(key);
            _statusMonitor.clear(oldStatus);
            return;
        }

        if (oldStatus == null) {
            statusMap.put(key, newStatus);
            _statusMonitor.set(newStatus);
            return;
        }

        if (!newStatus.getStatusGroup().equals(oldStatus.getStatusGroup())) {
            statusMap.put(key, newStatus);
            _statusMonitor.clear(oldStatus);
            _statusMonitor.set(newStatus);
            return;
        }
    }

    public void close() {
        _station.removeStationListener(_stationStatusListener);
    }

    /**
     * Internal class for a listener on the station events. If a controller
     * boot state change has to be evaluated or a state port has changed this
     * case must be handled within the controllerStateChanged and
     * statePortChanged methods.
     */
    private class StationStatusListener extends StationListenerAdapter {

        @Override
        public void controllerStateChanged(final ControllerInfo newInfo) {
            setBootStateStatus(newInfo.name, newInfo.state);
        }

        @Override
        public void statePortChanged(final String controllerName, final StatePortInfo data) {
            setStatePortStatus(controllerName, data);
        }
    }
}
