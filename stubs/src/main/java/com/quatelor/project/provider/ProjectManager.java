/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.project.provider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host activates another project by name; the listeners are told. */
public class ProjectManager implements IProjectManager {

    private final List<ProjectManagerListener> _listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addProjectManagerListener(ProjectManagerListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeProjectManagerListener(ProjectManagerListener listener) {
        _listeners.remove(listener);
    }

    public void activate(String projectName) {
        final IProject activeProject = () -> projectName;
        for (ProjectManagerListener listener : _listeners) {
            listener.onActiveProjectChanged(activeProject);
        }
    }
}
