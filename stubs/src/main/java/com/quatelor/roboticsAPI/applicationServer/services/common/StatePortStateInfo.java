/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationServer.services.common;

public class StatePortStateInfo {

    public final String descriptionID;

    public StatePortStateInfo(String descriptionID) {
        this.descriptionID = descriptionID;
    }
}
