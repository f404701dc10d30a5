/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.stationModel;

import com.quatelor.roboticsAPI.applicationServer.services.common.ControllerInfo;
import com.quatelor.roboticsAPI.applicationServer.services.common.DeviceState;
import com.quatelor.roboticsAPI.applicationServer.services.common.StatePortInfo;

/** Listener of station events; every method does nothing unless overridden. */
public class StationListenerAdapter {

    public void controllerStateChanged(ControllerInfo newInfo) {
    }

    public void statePortChanged(String controllerName, StatePortInfo data) {
    }

    public void stationMotionEnabledChanged(boolean motionEnabled) {
    }

    public void deviceStateChanged(StationDevice device, DeviceState newState) {
    }
}
