/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.controllerModel;

public class Controller {

    private final String _name;
    private final boolean _initialized;

    public Controller(String name, boolean initialized) {
        _name = name;
        _initialized = initialized;
    }

    public String getName() {
        return _name;
    }

    public boolean isInitialized() {
        return _initialized;
    }
}
