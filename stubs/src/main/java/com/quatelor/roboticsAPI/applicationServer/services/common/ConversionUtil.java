/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.common;

import com.quatelor.roboticsAPI.controllerModel.StatePortData;

import java.util.ArrayList;
import java.util.List;

public final class ConversionUtil {

    private ConversionUtil() {
    }

    public static StatePortInfo newStatePortInfo(StatePortData data) {
        final List<StatePortStateInfo> states = new ArrayList<>();
        for (String descriptionID : data.getDescriptionIDs()) {
            states.add(new StatePortStateInfo(descriptionID));
        }
        return new StatePortInfo(data.getPortName(), data.getPortState(), states);
    }
}
