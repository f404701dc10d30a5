/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.event;

import com.quatelor.common.events.IEventListener;
import com.quatelor.task.provider.event.TaskSpecificListenerProvider;

/**
 * Delivers events to the listeners of its listener provider on the calling thread.
 */
public class SyncEventsProvider<T extends IEventListener> {

    private final TaskSpecificListenerProvider<T> _listenerProvider;

    public SyncEventsProvider(TaskSpecificListenerProvider<T> listenerProvider) {
        _listenerProvider = listenerProvider;
    }

    public TaskSpecificListenerProvider<T> getListenerProvider() {
        return _listenerProvider;
    }

    public void callListenersSync(IEventCaller<T> caller) {
        for (T listener : _listenerProvider.getListeners()) {
            caller.callFor(listener);
        }
    }

    /** Drops every listener, telling the listener callbacks. */
    public void dispose() {
        _listenerProvider.dispose();
    }
}
