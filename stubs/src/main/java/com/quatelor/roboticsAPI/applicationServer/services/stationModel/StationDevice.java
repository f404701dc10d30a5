/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.stationModel;

import com.quatelor.roboticsAPI.applicationServer.services.common.DeviceState;

public class StationDevice {

    private final String _name;
    private final boolean _movable;
    volatile DeviceState _state = DeviceState.Ready;

    public StationDevice(String name, boolean movable) {
        _name = name;
        _movable = movable;
    }

    public String getName() {
        return _name;
    }

    public boolean isMovable() {
        return _movable;
    }

    public DeviceState getState() {
        return _state;
    }
}
