/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.applicationModel.tasks;

/**
 * A task that runs in the background of the applications. The host calls run() on the task
 * instance's thread and dispose() when the instance ends.
 */
public abstract class RoboticsAPIBackgroundTask {

    public abstract void run() throws Exception;

    public void dispose() {
    }
}
