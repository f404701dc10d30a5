/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.common;

import com.quatelor.roboticsAPI.controllerModel.ControllerBootState;

public class ControllerInfo {

    public final String name;
    public final ControllerBootState state;

    public ControllerInfo(String name, ControllerBootState state) {
        this.name = name;
        this.state = state;
    }
}
