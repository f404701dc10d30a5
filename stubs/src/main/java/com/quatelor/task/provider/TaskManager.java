/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.task.provider;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.quatelor.roboticsAPI.applicationModel.tasks.RoboticsAPIBackgroundTask;
import com.quatelor.task.ITaskInstance;
import com.quatelor.task.ITaskInstanceStateListener;
import com.quatelor.task.TaskState;
import com.quatelor.task.provider.pause.IPauseListener;
import com.quatelor.task.provider.pause.PauseState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory task manager that the host drives: it loads and unloads tasks by their main class and
 * starts, pauses, resumes and stops their instances. Each instance's object is created through a
 * Guice injector built from the modules of the registered configuration providers, and runs on a
 * thread of the instance's own thread group.
 */
public class TaskManager implements IExtendedTaskManager {

    private final List<IExtendedTask> _tasks = new CopyOnWriteArrayList<>();
    private final List<ITaskListener> _taskListeners = new CopyOnWriteArrayList<>();
    private final List<TaskInstanceConfigurationProviderAdapter> _configProviders = new CopyOnWriteArrayList<>();
    private final AtomicInteger _instanceCount = new AtomicInteger();

    @Override
    public Collection<IExtendedTask> getTasks() {
        return new ArrayList<>(_tasks);
    }

    @Override
    public void addTaskListener(ITaskListener listener) {
        _taskListeners.add(listener);
    }

    @Override
    public void removeTaskListener(ITaskListener listener) {
        _taskListeners.remove(listener);
    }

    @Override
    public void addTaskInstanceConfigurationProvider(TaskInstanceConfigurationProviderAdapter provider) {
        _configProviders.add(provider);
    }

    @Override
    public void removeTaskInstanceConfigurationProvider(TaskInstanceConfigurationProviderAdapter provider) {
        _configProviders.remove(provider);
    }

    public IExtendedTask load(Class<?> mainTaskClass) {
        final Task task = new Task(mainTaskClass);
        _tasks.add(task);
        for (ITaskListener listener : _taskListeners) {
            listener.onTasksCreated(task);
        }
        return task;
    }

    public void unload(IExtendedTask task) {
        _tasks.remove(task);
        for (ITaskListener listener : _taskListeners) {
            listener.onTasksUnloaded(task);
        }
    }

    /**
     * Creates an instance of the task and starts it; returns once it is RUNNING, or has ended.
     */
    public TaskInstance start(IExtendedTask task) {
        final TaskInstance instance = new TaskInstance((Task) task);
        final List<Module> modules = new ArrayList<>();
        for (TaskInstanceConfigurationProviderAdapter provider : _configProviders) {
            final AbstractModule module = provider.getInjectorConfiguration(task.getTaskInfo(), instance, null);
            if (module != null) {
                modules.add(module);
            }
        }
        instance.start(modules);
        return instance;
    }

    private static final class Task implements IExtendedTask, ITaskInfo {

        private final Class<?> _mainTaskClass;
        private final List<ITaskInstance> _instances = new CopyOnWriteArrayList<>();
        private final List<ITaskInstanceHook> _hooks = new CopyOnWriteArrayList<>();

        Task(Class<?> mainTaskClass) {
            _mainTaskClass = mainTaskClass;
        }

        @Override
        public String getId() {
            return _mainTaskClass.getName();
        }

        @Override
        public ITaskInfo getTaskInfo() {
            return this;
        }

        @Override
        public Class<?> getMainTaskClass() {
            return _mainTaskClass;
        }

        @Override
        public Collection<ITaskInstance> getInstances() {
            return new ArrayList<>(_instances);
        }

        @Override
        public void addInstanceListener(ITaskInstanceHook hook) {
            _hooks.add(hook);
        }

        @Override
        public void removeInstanceListener(ITaskInstanceHook hook) {
            _hooks.remove(hook);
        }
    }

    /**
     * A running task instance; it is also its own instance id.
     */
    public final class TaskInstance implements IExtendedTaskInstance, ITaskInstanceID {

        private final Task _task;
        private final ThreadGroup _threadGroup;
        private final List<ITaskInstanceStateListener> _stateListeners = new CopyOnWriteArrayList<>();
        private final List<IPauseListener> _pauseListeners = new CopyOnWriteArrayList<>();
        private final CountDownLatch _started = new CountDownLatch(1);
        private volatile TaskState _state;
        private volatile PauseState _pauseState = PauseState.UNPAUSED;
        private volatile Throwable _error;
        private volatile boolean _stopped;
        private Thread _thread;

        TaskInstance(Task task) {
            _task = task;
            _threadGroup = new ThreadGroup(task.getMainTaskClass().getSimpleName() + "#"
                    + _instanceCount.incrementAndGet());
        }

        private void start(List<Module> modules) {
            _task._instances.add(this);
            _thread = new Thread(_threadGroup, () -> run(modules), _threadGroup.getName());
            _thread.start();
            try {
                _started.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void run(List<Module> modules) {
            Object taskObject = null;
            try {
                taskObject = Guice.createInjector(modules).getInstance(_task.getMainTaskClass());
                for (ITaskInstanceHook hook : _task._hooks) {
                    hook.onInstanceCreated(this);
                }
                setState(TaskState.RUNNING);
                _started.countDown();
                if (taskObject instanceof RoboticsAPIBackgroundTask) {
                    ((RoboticsAPIBackgroundTask) taskObject).run();
                } else if (taskObject instanceof Runnable) {
                    ((Runnable) taskObject).run();
                }
            } catch (Throwable e) {
                if (!_stopped) {
                    _error = e;
                }
            } finally {
                setState(TaskState.STOPPED);
                if (taskObject instanceof RoboticsAPIBackgroundTask) {
                    ((RoboticsAPIBackgroundTask) taskObject).dispose();
                }
                _task._instances.remove(this);
                for (ITaskInstanceHook hook : _task._hooks) {
                    hook.onInstanceRemoved(this);
                }
                _started.countDown();
            }
        }

        private void setState(TaskState newState) {
            final TaskState oldState = _state;
            _state = newState;
            for (ITaskInstanceStateListener listener : _stateListeners) {
                listener.onStateChanged(this, oldState, newState);
            }
        }

        private void setPauseState(PauseState newState) {
            final PauseState oldState = _pauseState;
            _pauseState = newState;
            for (IPauseListener listener : _pauseListeners) {
                listener.onPauseStateChanged(oldState, newState);
            }
        }

        public void pause() {
            setPauseState(PauseState.PAUSED);
        }

        public void resume() {
            setPauseState(PauseState.UNPAUSED);
        }

        /** Interrupts the instance's thread and returns once the instance is removed. */
        public void stop() throws InterruptedException {
            _stopped = true;
            _thread.interrupt();
            awaitEnd();
        }

        /** Returns once run() has ended and the instance is removed. */
        public void awaitEnd() throws InterruptedException {
            _thread.join();
        }

        @Override
        public ITaskInstanceID getInstanceID() {
            return this;
        }

        @Override
        public IExtendedTask getTask() {
            return _task;
        }

        @Override
        public TaskState getState() {
            return _state;
        }

        @Override
        public PauseState getPauseState() {
            return _pauseState;
        }

        @Override
        public Throwable getError() {
            return _error;
        }

        @Override
        public ThreadGroup getThreadGroup() {
            return _threadGroup;
        }

        @Override
        public void addStateListener(ITaskInstanceStateListener listener) {
            _stateListeners.add(listener);
        }

        @Override
        public void removeStateListener(ITaskInstanceStateListener listener) {
            _stateListeners.remove(listener);
        }

        @Override
        public void addPauseListener(IPauseListener listener) {
            _pauseListeners.add(listener);
        }

        @Override
        public void removePauseListener(IPauseListener listener) {
            _pauseListeners.remove(listener);
        }

        @Override
        public String toString() {
            return _threadGroup.getName();
        }
    }
}
