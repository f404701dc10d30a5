/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.controllerModel;

import java.util.List;

/**
 * A state port of a controller: its state and the description ids of the states it shows.
 */
public class StatePortData {

    private final String _portName;
    private final StatePortState _portState;
    private final List<String> _descriptionIDs;

    public StatePortData(String portName, StatePortState portState, String... descriptionIDs) {
        _portName = portName;
        _portState = portState;
        _descriptionIDs = List.of(descriptionIDs);
    }

    public String getPortName() {
        return _portName;
    }

    public StatePortState getPortState() {
        return _portState;
    }

    public List<String> getDescriptionIDs() {
        return _descriptionIDs;
    }
}
