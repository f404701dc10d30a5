/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.stationModel;

import com.quatelor.roboticsAPI.applicationServer.services.common.ControllerInfo;
import com.quatelor.roboticsAPI.applicationServer.services.common.ConversionUtil;
import com.quatelor.roboticsAPI.applicationServer.services.common.DeviceState;
import com.quatelor.roboticsAPI.controllerModel.Controller;
import com.quatelor.roboticsAPI.controllerModel.ControllerBootState;
import com.quatelor.roboticsAPI.controllerModel.StatePortData;
import com.quatelor.roboticsAPI.controllerModel.StatePortState;
import com.quatelor.roboticsAPI.controllerModel.sunrise.SunriseController;
import com.quatelor.roboticsAPI.deviceModel.OperationMode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The robot cell as the host sees it: controllers with their boot states and state ports,
 * devices with their states, the operation mode and motion enable. Each host call that changes
 * it tells the station listeners.
 */
public class Station {

    /** The description id of the state port that is out of OK while a robot's axes are not mastered. */
    public static final String AXIS_NOT_MASTERED = "E_DSC_AXIS_POSITION_NOT_MASTERED";

    private final List<StationController> _controllers = new CopyOnWriteArrayList<>();
    private final List<StationDevice> _devices = new CopyOnWriteArrayList<>();
    private final List<StationListenerAdapter> _listeners = new CopyOnWriteArrayList<>();
    private final StationContext _context = new StationContext();
    private volatile OperationMode _operationMode = OperationMode.T1;
    private volatile boolean _motionEnabled;

    public static final class StationContext {

        private final ControllerInitializeBehavior _initializeBehavior = new ControllerInitializeBehavior();

        public ControllerInitializeBehavior getControllerInitializeBehavior() {
            return _initializeBehavior;
        }
    }

    public static final class ControllerInitializeBehavior {

        private final Map<Controller, ControllerBootState> _bootStates = new ConcurrentHashMap<>();

        public ControllerBootState getBootState(Controller controller) {
            return _bootStates.get(controller);
        }
    }

    public List<StationController> getStationControllers() {
        return _controllers;
    }

    public StationContext getStationContext() {
        return _context;
    }

    public OperationMode getOperationMode() {
        return _operationMode;
    }

    public void addStationListener(StationListenerAdapter listener) {
        _listeners.add(listener);
    }

    public void removeStationListener(StationListenerAdapter listener) {
        _listeners.remove(listener);
    }

    /** Motion is enabled and every movable device is Ready. */
    public boolean allMovableDevicesAreReadyToMove() {
        if (!_motionEnabled) {
            return false;
        }
        for (StationDevice device : _devices) {
            if (device.isMovable() && device.getState() != DeviceState.Ready) {
                return false;
            }
        }
        return true;
    }

    /** No state port with the description id {@link #AXIS_NOT_MASTERED} is out of OK. */
    public boolean areAllRobotsMastered() {
        for (StationController stationController : _controllers) {
            if (stationController.getWrapperController() instanceof SunriseController) {
                for (StatePortData port : ((SunriseController) stationController.getWrapperController())
                        .collectStatePortData()) {
                    if (port.getDescriptionIDs().contains(AXIS_NOT_MASTERED) && port.getPortState() != StatePortState.OK) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void addController(Controller controller, ControllerBootState bootState) {
        _context._initializeBehavior._bootStates.put(controller, bootState);
        _controllers.add(new StationController(controller));
    }

    public void addDevice(StationDevice device) {
        _devices.add(device);
    }

    public void setBootState(Controller controller, ControllerBootState bootState) {
        _context._initializeBehavior._bootStates.put(controller, bootState);
        for (StationListenerAdapter listener : _listeners) {
            listener.controllerStateChanged(new ControllerInfo(controller.getName(), bootState));
        }
    }

    public void setStatePort(SunriseController controller, StatePortData data) {
        controller.putStatePortData(data);
        for (StationListenerAdapter listener : _listeners) {
            listener.statePortChanged(controller.getName(), ConversionUtil.newStatePortInfo(data));
        }
    }

    public void setMotionEnabled(boolean motionEnabled) {
        _motionEnabled = motionEnabled;
        for (StationListenerAdapter listener : _listeners) {
            listener.stationMotionEnabledChanged(motionEnabled);
        }
    }

    public void setDeviceState(StationDevice device, DeviceState state) {
        device._state = state;
        for (StationListenerAdapter listener : _listeners) {
            listener.deviceStateChanged(device, state);
        }
    }

    /** The operation mode is part of each device's state, so every device's listeners are told. */
    public void setOperationMode(OperationMode operationMode) {
        _operationMode = operationMode;
        for (StationDevice device : _devices) {
            for (StationListenerAdapter listener : _listeners) {
                listener.deviceStateChanged(device, device.getState());
            }
        }
    }
}
