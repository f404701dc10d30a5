/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.stationModel;

import com.quatelor.roboticsAPI.controllerModel.Controller;

public class StationController {

    private final Controller _controller;

    public StationController(Controller controller) {
        _controller = controller;
    }

    public Controller getWrapperController() {
        return _controller;
    }
}
