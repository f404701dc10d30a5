/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.task;

public interface ITaskInstanceStateListener {

    void onStateChanged(ITaskInstance taskInstance, TaskState oldState, TaskState newState);
}
