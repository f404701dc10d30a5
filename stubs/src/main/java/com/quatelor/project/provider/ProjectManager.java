/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.project.provider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the active project; the host activates another one by name. */
public class ProjectManager implements IProjectManager {

    private final List<ProjectManagerListener> _listeners = new CopyOnWriteArrayList<>();
    private volatile IProject _activeProject;

    @Override
    public void addProjectManagerListener(ProjectManagerListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeProjectManagerListener(ProjectManagerListener listener) {
        _listeners.remove(listener);
    }

    public IProject getActiveProject() {
        return _activeProject;
    }

    public void activate(String projectName) {
        _activeProject = () -> projectName;
        for (ProjectManagerListener listener : _listeners) {
            listener.onActiveProjectChanged(_activeProject);
        }
    }
}
