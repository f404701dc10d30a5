/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.task.provider;

import com.quatelor.task.ITaskInstance;

import java.util.Collection;

public interface IExtendedTask {

    String getId();

    ITaskInfo getTaskInfo();

    Collection<ITaskInstance> getInstances();

    void addInstanceListener(ITaskInstanceHook hook);

    void removeInstanceListener(ITaskInstanceHook hook);
}
