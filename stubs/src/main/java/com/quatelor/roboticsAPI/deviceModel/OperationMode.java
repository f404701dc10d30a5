/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.deviceModel;

public enum OperationMode {
    T1, T2, AUT, CRR
}
