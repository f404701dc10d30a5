/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.task.provider.event;

import com.quatelor.common.events.IEventListener;
import com.quatelor.event.IListenerCallback;
import com.quatelor.task.provider.IExtendedTask;
import com.quatelor.task.provider.IExtendedTaskInstance;
import com.quatelor.task.provider.IExtendedTaskManager;
import com.quatelor.task.provider.ITaskInstanceHook;
import com.quatelor.task.provider.ITaskListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds listeners together with the thread group of the thread that added them. When a task
 * instance is removed, the listeners that its threads added are removed too.
 */
public class TaskSpecificListenerProvider<T extends IEventListener> {

    private final Map<T, ThreadGroup> _listeners = new LinkedHashMap<>();
    private final List<IListenerCallback<T>> _callbacks = new CopyOnWriteArrayList<>();
    private final IExtendedTaskManager _taskManager;

    private final ITaskInstanceHook _instanceHook = new ITaskInstanceHook() {
        @Override
        public void onInstanceCreated(IExtendedTaskInstance instance) {
        }

        @Override
        public void onInstanceRemoved(IExtendedTaskInstance instance) {
            for (Map.Entry<T, ThreadGroup> entry : snapshot().entrySet()) {
                if (instance.getThreadGroup().parentOf(entry.getValue())) {
                    removeListener(entry.getKey());
                }
            }
        }
    };

    private final ITaskListener _taskListener = new ITaskListener() {
        @Override
        public void onTasksCreated(IExtendedTask... tasks) {
            for (IExtendedTask task : tasks) {
                task.addInstanceListener(_instanceHook);
            }
        }

        @Override
        public void onTasksUnloaded(IExtendedTask... tasks) {
            for (IExtendedTask task : tasks) {
                task.removeInstanceListener(_instanceHook);
            }
        }
    };

    public TaskSpecificListenerProvider(IExtendedTaskManager taskManager) {
        _taskManager = taskManager;
        taskManager.addTaskListener(_taskListener);
        _taskListener.onTasksCreated(taskManager.getTasks().toArray(new IExtendedTask[0]));
    }

    public void addListenerCallback(IListenerCallback<T> callback) {
        _callbacks.add(callback);
    }

    public void addListener(T listener) {
        final ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        synchronized (_listeners) {
            _listeners.put(listener, threadGroup);
        }
        for (IListenerCallback<T> callback : _callbacks) {
            callback.onListenerAdded(listener, threadGroup);
        }
    }

    public void removeListener(T listener) {
        final ThreadGroup threadGroup;
        synchronized (_listeners) {
            threadGroup = _listeners.remove(listener);
        }
        if (threadGroup != null) {
            for (IListenerCallback<T> callback : _callbacks) {
                callback.onListenerRemoved(listener, threadGroup);
            }
        }
    }

    public List<T> getListeners() {
        return new ArrayList<>(snapshot().keySet());
    }

    /** Removes every listener, telling the callbacks, and stops following the task manager. */
    public void dispose() {
        _taskManager.removeTaskListener(_taskListener);
        for (T listener : getListeners()) {
            removeListener(listener);
        }
    }

    private Map<T, ThreadGroup> snapshot() {
        synchronized (_listeners) {
            return new LinkedHashMap<>(_listeners);
        }
    }
}
