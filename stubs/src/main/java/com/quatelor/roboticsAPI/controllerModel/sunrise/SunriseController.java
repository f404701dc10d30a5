/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.controllerModel.sunrise;

import com.quatelor.roboticsAPI.controllerModel.Controller;
import com.quatelor.roboticsAPI.controllerModel.StatePortData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SunriseController extends Controller {

    private final Map<String, StatePortData> _statePorts = new LinkedHashMap<>();

    public SunriseController(String name, boolean initialized) {
        super(name, initialized);
    }

    public synchronized List<StatePortData> collectStatePortData() {
        return new ArrayList<>(_statePorts.values());
    }

    /** Host side: stores the port's data under its name. Station.setStatePort tells listeners. */
    public synchronized void putStatePortData(StatePortData data) {
        _statePorts.put(data.getPortName(), data);
    }
}
