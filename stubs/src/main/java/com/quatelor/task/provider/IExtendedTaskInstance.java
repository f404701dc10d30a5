/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.task.provider;

import com.quatelor.task.ITaskInstance;
import com.quatelor.task.provider.pause.IPauseListener;
import com.quatelor.task.provider.pause.PauseState;

public interface IExtendedTaskInstance extends ITaskInstance {

    ITaskInstanceID getInstanceID();

    IExtendedTask getTask();

    PauseState getPauseState();

    /** What the task's run() threw, or null. */
    Throwable getError();

    /** The thread group that the instance's threads run in. */
    ThreadGroup getThreadGroup();

    void addPauseListener(IPauseListener listener);

    void removePauseListener(IPauseListener listener);
}
