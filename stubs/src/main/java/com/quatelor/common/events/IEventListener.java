/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.common.events;

/** Marks listeners that an events provider delivers to. */
public interface IEventListener {
}
