/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.common;

import com.quatelor.roboticsAPI.controllerModel.StatePortState;

import java.util.List;

public class StatePortInfo {

    public final String portName;
    public final StatePortState portState;
    public final List<StatePortStateInfo> states;

    public StatePortInfo(String portName, StatePortState portState, List<StatePortStateInfo> states) {
        this.portName = portName;
        this.portState = portState;
        this.states = states;
    }
}
