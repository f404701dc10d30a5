/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.task.provider;

import java.util.Collection;

public interface IExtendedTaskManager {

    Collection<IExtendedTask> getTasks();

    void addTaskListener(ITaskListener listener);

    void removeTaskListener(ITaskListener listener);

    void addTaskInstanceConfigurationProvider(TaskInstanceConfigurationProviderAdapter provider);

    void removeTaskInstanceConfigurationProvider(TaskInstanceConfigurationProviderAdapter provider);
}
