/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.controllerModel;

public enum ControllerBootState {
    Ready, Booting, Failed
}
