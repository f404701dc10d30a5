/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.task.provider;

import com.google.inject.AbstractModule;
import com.quatelor.task.provider.behaviors.ITaskBehavior;

/**
 * Asked for a Guice module whenever a task instance is created; returns none unless overridden.
 */
public class TaskInstanceConfigurationProviderAdapter {

    public AbstractModule getInjectorConfiguration(ITaskInfo taskInfo, ITaskInstanceID instanceId,
            ITaskBehavior taskBehavior) {
        return null;
    }
}
