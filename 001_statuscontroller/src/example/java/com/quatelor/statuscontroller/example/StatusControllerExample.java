/*
 * Wires one StatusControllerImpl and one StatusControllerInjectorComponent to the same
 * TaskManager, activates both, and registers two printing listeners: one limited to the error and
 * safety-stop groups, one for every group. A task loaded from ExampleTask then runs on its own
 * thread, sets two statuses through its injected monitor and releases a latch, so main prints the
 * active state only after both sets. Stopping that instance takes its statuses away. A monitor
 * created on the controller then shows that a clear through a different monitor is refused, and
 * that close removes what the monitor set.
 */
package com.quatelor.statuscontroller.example;

import com.google.inject.Inject;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.IStatusListener;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusEvent;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.monitors.IClosableStatusMonitor;
import com.quatelor.statuscontroller.api.monitors.IStatusMonitor;
import com.quatelor.statuscontroller.exception.StatusNotSetException;
import com.quatelor.statuscontroller.impl.StatusControllerImpl;
import com.quatelor.statuscontroller.impl.injection.StatusControllerInjectorComponent;
import com.quatelor.task.provider.TaskManager;

import java.util.concurrent.CountDownLatch;

/**
 * Plays the host's part for part 001 with the stand-in task manager: wires and activates both
 * components, runs one task instance that sets statuses through its injected monitor, and
 * deactivates the components again.
 */
public final class StatusControllerExample {

    private static final CountDownLatch STATUSES_SET = new CountDownLatch(1);

    /** A task whose instances get their own status monitor and the shared controller injected. */
    public static class ExampleTask implements Runnable {

        @Inject
        private IStatusMonitor _statusMonitor;

        @Inject
        private IStatusController _statusController;

        @Override
        public void run() {
            _statusMonitor.set(new Status(StatusGroup.ERROR_GENERAL, "Gripper lost the part"));
            _statusMonitor.set(new Status(StatusGroup.WARNING_NON_CRITICAL, "Drive is warming up"));
            System.out.println("task: active groups seen through the injected controller: "
                    + _statusController.getActiveStatusGroups());
            STATUSES_SET.countDown();
            try {
                // A fresh latch that nothing counts down keeps the instance running, so its
                // monitor and both statuses stay active until the wait is interrupted.
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                System.out.println("task: stopped");
            }
        }
    }

    /**
     * Each call builds a separate listener, and the name only labels its lines so the two
     * registrations below can be told apart in the output.
     */
    private static IStatusListener printer(final String name) {
        return new IStatusListener() {
            @Override
            public void onStatusSet(StatusEvent statusEvent) {
                System.out.println(name + ": set " + statusEvent + ", groups changed: "
                        + statusEvent.hasChangedActiveStatusGroups());
            }

            @Override
            public void onStatusCleared(StatusEvent statusEvent) {
                System.out.println(name + ": cleared " + statusEvent + ", groups changed: "
                        + statusEvent.hasChangedActiveStatusGroups());
            }
        };
    }

    private static void printStatuses(StatusControllerImpl statusController) {
        System.out.println("active statuses: " + statusController.getActiveStatuses());
        System.out.println("active groups: " + statusController.getActiveStatusGroups());
    }

    public static void main(String[] args) throws InterruptedException {
        final TaskManager taskManager = new TaskManager();

        final StatusControllerImpl statusController = new StatusControllerImpl();
        statusController.setTaskManager(taskManager);
        statusController.activate();

        final StatusControllerInjectorComponent injectorComponent = new StatusControllerInjectorComponent();
        injectorComponent.setTaskManager(taskManager);
        injectorComponent.setStatusController(statusController);
        injectorComponent.activate();

        // With groups given, the listener hears only those groups: of the task's two statuses it
        // prints the ERROR_GENERAL one and not the warning.
        statusController.addStatusListener(printer("error listener"), StatusGroup.ERROR_GENERAL,
                StatusGroup.SAFETY_STOP);
        // With no groups the listener hears every group, so it prints both of the task's sets.
        statusController.addStatusListener(printer("all-groups listener"));

        final TaskManager.TaskInstance instance = taskManager.start(taskManager.load(ExampleTask.class));
        // Blocks until the task has made both sets, so the printout below already contains them.
        STATUSES_SET.await();
        printStatuses(statusController);

        System.out.println("host: stopping the task instance, which closes its monitor");
        // Stopping the instance closes the monitor injected into it, so the statuses it set are
        // gone from the next printout.
        instance.stop();
        printStatuses(statusController);

        final IClosableStatusMonitor monitor = statusController.createMonitor();
        final Status doorOpen = new Status(StatusGroup.SAFETY_STOP, "Safety door open");
        monitor.set(doorOpen);
        try {
            // This second monitor never set doorOpen, so clearing through it throws
            // StatusNotSetException even though the status is active in the controller.
            statusController.createMonitor().clear(doorOpen);
        } catch (StatusNotSetException e) {
            System.out.println("refused: " + e.getMessage());
        }
        // Closing clears doorOpen, the only status the monitor still holds, so the last printout
        // shows nothing active.
        monitor.close();
        printStatuses(statusController);

        // The injector component goes down before the controller it was wired to, the reverse of
        // the activation order.
        injectorComponent.deactivate();
        statusController.deactivate();
    }
}
