/*
 * Builds a station with one controller whose state ports are OK, plus a ready device and enabled
 * motion, and activates a StatusControllerImpl on that station, a TaskManager and a
 * ProjectManager. Two tasks react to statuses: one prints every event, and the other drives a red
 * and a yellow lamp output from the active groups. main then switches to AUT, starts an
 * application that sets its own status, raises a warning and an error on state ports, switches
 * project and lets the application fail, printing the active groups after each step. Latches keep
 * main in step with the application thread.
 */
package com.quatelor.statuscontroller.example;

import com.google.inject.Inject;
import com.quatelor.project.provider.ProjectManager;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.Station;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.StationDevice;
import com.quatelor.roboticsAPI.controllerModel.ControllerBootState;
import com.quatelor.roboticsAPI.controllerModel.StatePortData;
import com.quatelor.roboticsAPI.controllerModel.StatePortState;
import com.quatelor.roboticsAPI.controllerModel.sunrise.SunriseController;
import com.quatelor.roboticsAPI.deviceModel.OperationMode;
import com.quatelor.roboticsAPI.ioModel.Output;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusEvent;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.listeners.StatusGroupHandlerTask;
import com.quatelor.statuscontroller.api.listeners.StatusListenerTask;
import com.quatelor.statuscontroller.api.monitors.IScopedStatusMonitor;
import com.quatelor.statuscontroller.api.signaler.BooleanSignal;
import com.quatelor.statuscontroller.api.signaler.BooleanSignaler;
import com.quatelor.statuscontroller.impl.StatusControllerImpl;
import com.quatelor.task.provider.IExtendedTask;
import com.quatelor.task.provider.TaskManager;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the host's part for part 002 with the stand-in station, task manager and project manager:
 * activates the status controller, runs a listener task, a lamp task and an application, and
 * walks the station and the application through the states that set statuses.
 */
public final class StatusControllerExample {

    /**
     * Static so that LampTask, whose object the task manager constructs, writes to these same
     * outputs.
     */
    private static final Output ERROR_LAMP = printingOutput("Red");
    private static final Output WARNING_LAMP = printingOutput("Yellow");
    private static final CountDownLatch APPLICATION_STARTED = new CountDownLatch(1);
    private static final CountDownLatch APPLICATION_FAILS = new CountDownLatch(1);

    /** Prints every status event. */
    public static class StdOutStatusListener extends StatusListenerTask {

        @Inject
        public StdOutStatusListener(final IStatusController statusController) {
            super(statusController);
        }

        @Override
        public void onStatusSet(final StatusEvent statusEvent) {
            System.out.println("  Status set: " + statusEvent);
        }

        @Override
        public void onStatusCleared(final StatusEvent statusEvent) {
            System.out.println("  Status cleared: " + statusEvent);
        }
    }

    /** Red lamp on while an error group is active, yellow lamp blinking while a warning is. */
    public static class LampTask extends StatusGroupHandlerTask {

        private final BooleanSignaler _errorLamp = new BooleanSignaler(ERROR_LAMP);
        private final BooleanSignaler _warningLamp = new BooleanSignaler(WARNING_LAMP);

        @Inject
        public LampTask(final IStatusController statusController) {
            super(statusController, 200);
            // Registers the warning signaler for oscillation phases, so an OSCILLATE signal turns
            // into alternating writes on the yellow output.
            initOscillation(_warningLamp);
        }

        @Override
        protected void onActiveStatusGroupsChanged(final Set<StatusGroup> activeStatusGroups) {
            System.out.println("  lamps told: " + activeStatusGroups);
            // Red stays on while either ERROR_GENERAL or SAFETY_STOP is active.
            final boolean error = activeStatusGroups.contains(StatusGroup.ERROR_GENERAL)
                    || activeStatusGroups.contains(StatusGroup.SAFETY_STOP);
            _errorLamp.signal(error ? BooleanSignal.TRUE : BooleanSignal.FALSE);
            _warningLamp.signal(activeStatusGroups.contains(StatusGroup.WARNING_NON_CRITICAL)
                    ? BooleanSignal.OSCILLATE : BooleanSignal.FALSE);
        }

        @Override
        public void reset() {
            // The handler task calls reset once when its instance is stopped, which turns both
            // lamps off here.
            _errorLamp.signal(BooleanSignal.FALSE);
            _warningLamp.signal(BooleanSignal.FALSE);
        }
    }

    /** An application that sets a status of its own and fails when the host lets it. */
    public static class Application implements Runnable {

        @Inject
        private IScopedStatusMonitor _statusMonitor;

        @Override
        public void run() {
            // Set through the instance's scoped monitor, so the status lives only as long as the
            // instance.
            _statusMonitor.set(new Status(StatusGroup.INTERACTION_REQUIRED_HMI, "Confirm the part"));
            APPLICATION_STARTED.countDown();
            try {
                APPLICATION_FAILS.await();
            } catch (InterruptedException e) {
                return;
            }
            // Throwing ends the instance with an error, which the controller reports as an
            // ERROR_GENERAL status of its own.
            throw new IllegalStateException("Gripper lost the part");
        }
    }

    /** A lamp output that prints every value written to it. */
    private static Output printingOutput(final String name) {
        return new Output("Lamps", name, true) {
            @Override
            public void setBooleanValue(final boolean value) {
                // The value is passed on before it is printed, so each printed line is a write
                // that has reached the output.
                super.setBooleanValue(value);
                System.out.println("  output Lamps." + name + " = " + value);
            }
        };
    }

    private static void step(final String step, final StatusControllerImpl statusController) {
        System.out.println("== " + step + ": active groups " + statusController.getActiveStatusGroups());
    }

    public static void main(final String[] args) throws InterruptedException {
        final Station station = new Station();
        final SunriseController controller = new SunriseController("Cabinet", true);
        controller.putStatePortData(new StatePortData("Samantha", StatePortState.OK));
        controller.putStatePortData(new StatePortData("Drives", StatePortState.OK));
        // Controller Ready, ports OK, device ready and motion enabled together let the controller
        // report a loaded application as ready once the mode is AUT.
        station.addController(controller, ControllerBootState.Ready);
        station.addDevice(new StationDevice("Arm", true));
        station.setMotionEnabled(true);
        final TaskManager taskManager = new TaskManager();
        final ProjectManager projectManager = new ProjectManager();
        projectManager.activate("Cell");

        final StatusControllerImpl statusController = new StatusControllerImpl();
        statusController.setStationProvider(() -> station);
        statusController.setTaskManager(taskManager);
        statusController.setProjectManager(projectManager);
        statusController.activate();

        final TaskManager.TaskInstance listener = taskManager.start(taskManager.load(StdOutStatusListener.class));
        final TaskManager.TaskInstance lamps = taskManager.start(taskManager.load(LampTask.class));
        final IExtendedTask application = taskManager.load(Application.class);
        // The mode is still T1 here, so the loaded application is not yet reported as ready.
        step("application loaded in T1", statusController);

        // With the application loaded and the station ready, AUT mode brings APPLICATION_READY.
        station.setOperationMode(OperationMode.AUT);
        step("AUT mode, station ready", statusController);

        final TaskManager.TaskInstance applicationInstance = taskManager.start(application);
        // Waits until the application has set its HMI status, so the printout shows that status
        // next to APPLICATION_RUNNING.
        APPLICATION_STARTED.await();
        step("application started", statusController);

        station.setStatePort(controller, new StatePortData("Drives", StatePortState.Warning));
        step("Warning on state port Drives", statusController);
        // Gives the yellow lamp a second of oscillation before the error arrives.
        Thread.sleep(1000);
        // An error on this port is reported under SAFETY_STOP, with a "Safety State Port Error"
        // description.
        station.setStatePort(controller, new StatePortData("Samantha", StatePortState.Error));
        step("Error on state port Samantha", statusController);

        // A project switch clears every active status and then sets the station and application
        // statuses again.
        projectManager.activate("Other cell");
        step("other project activated", statusController);

        // Releases the application, which then throws. awaitEnd returns after the instance has
        // ended, and by then the error status and READY are reported.
        APPLICATION_FAILS.countDown();
        applicationInstance.awaitEnd();
        step("application ended with an error", statusController);

        // Stopping both tasks resets the lamps and drops the printing listener before the
        // controller is deactivated.
        listener.stop();
        lamps.stop();
        statusController.deactivate();
        step("tasks stopped, controller deactivated", statusController);
    }
}
