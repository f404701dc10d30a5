/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.project.provider;

public interface IProject {

    String getName();
}
