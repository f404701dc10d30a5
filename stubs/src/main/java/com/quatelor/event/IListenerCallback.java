/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.event;

public interface IListenerCallback<T> {

    void onListenerAdded(T listener, ThreadGroup threadGroup);

    void onListenerRemoved(T listener, ThreadGroup threadGroup);
}
