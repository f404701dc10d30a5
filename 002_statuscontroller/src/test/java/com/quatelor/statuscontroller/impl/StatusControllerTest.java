/*
 * Tests StatusControllerImpl wired to a Station, a TaskManager and a ProjectManager. The tests
 * cover the statuses callers set and the ones the controller derives from boot state, state ports,
 * operation mode, motion, device state, application instances and project switches. Each test
 * builds the station first and calls activate() itself, so a test can put the station into a state
 * before activation and then check what activation reports. The last tests cover the
 * StatusListenerTask and StatusGroupHandlerTask bases and BooleanSignaler. Tasks report back
 * through static fields because the task manager creates their objects.
 */
package com.quatelor.statuscontroller.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Inject;
import com.quatelor.project.provider.ProjectManager;
import com.quatelor.roboticsAPI.applicationServer.services.common.DeviceState;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.Station;
import com.quatelor.roboticsAPI.applicationServer.services.stationModel.StationDevice;
import com.quatelor.roboticsAPI.controllerModel.ControllerBootState;
import com.quatelor.roboticsAPI.controllerModel.StatePortData;
import com.quatelor.roboticsAPI.controllerModel.StatePortState;
import com.quatelor.roboticsAPI.controllerModel.sunrise.SunriseController;
import com.quatelor.roboticsAPI.deviceModel.OperationMode;
import com.quatelor.roboticsAPI.ioModel.Output;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.IStatusListener;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusEvent;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.listeners.StatusGroupHandlerTask;
import com.quatelor.statuscontroller.api.listeners.StatusListenerTask;
import com.quatelor.statuscontroller.api.monitors.IGlobalStatusMonitor;
import com.quatelor.statuscontroller.api.monitors.IScopedStatusMonitor;
import com.quatelor.statuscontroller.api.signaler.BooleanSignal;
import com.quatelor.statuscontroller.api.signaler.BooleanSignaler;
import com.quatelor.task.TaskState;
import com.quatelor.task.provider.IExtendedTask;
import com.quatelor.task.provider.TaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Part 002 as its host joins it: StatusControllerImpl wired to the stand-in station, task manager
 * and project manager and activated; tasks run by the stand-in task manager.
 */
class StatusControllerTest {

    /**
     * Short aliases for the groups that the assertions name most often.
     */
    private static final StatusGroup ERROR = StatusGroup.ERROR_GENERAL;
    private static final StatusGroup WARNING = StatusGroup.WARNING_NON_CRITICAL;
    private static final StatusGroup READY = StatusGroup.APPLICATION_READY;
    private static final StatusGroup RUNNING = StatusGroup.APPLICATION_RUNNING;
    private static final StatusGroup HMI = StatusGroup.INTERACTION_REQUIRED_HMI;

    private final Station _station = new Station();
    private final SunriseController _cabinet = new SunriseController("Cabinet", true);
    private final StationDevice _arm = new StationDevice("Arm", true);
    private final TaskManager _taskManager = new TaskManager();
    private final ProjectManager _projectManager = new ProjectManager();
    private final StatusControllerImpl _controller = new StatusControllerImpl();
    /**
     * Registered at the end of activate(), so it records nothing that activation itself sets.
     */
    private final Recorder _events = new Recorder();
    private final Status _error = new Status(ERROR, "error");
    private final Status _error2 = new Status(ERROR, "error 2");

    /** Records each event, and as "set|cleared group:description". */
    static final class Recorder implements IStatusListener {
        /**
         * events keeps the event objects for checks on comment, extra information and the
         * changed-groups flag, and lines keeps a readable trace in arrival order.
         */
        final List<StatusEvent> events = new CopyOnWriteArrayList<>();
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void onStatusSet(StatusEvent event) {
            events.add(event);
            lines.add("set " + event.getStatusGroup().getId() + ":" + event.getStatusDescription());
        }

        @Override
        public void onStatusCleared(StatusEvent event) {
            events.add(event);
            lines.add("cleared " + event.getStatusGroup().getId() + ":" + event.getStatusDescription());
        }
    }

    /** An application: sets a status through its scoped monitor, then fails when told to. */
    public static class Application implements Runnable {
        static final BlockingQueue<Application> STARTED = new LinkedBlockingQueue<>();
        @Inject
        IScopedStatusMonitor monitor;
        @Inject
        IGlobalStatusMonitor globalMonitor;
        @Inject
        IStatusController controller;
        final Status status = new Status(HMI, "confirm");
        /**
         * Each instance has its own latch, and counting it down makes only that instance throw and
         * end with an error.
         */
        final CountDownLatch fail = new CountDownLatch(1);

        @Override
        public void run() {
            monitor.set(status);
            STARTED.add(this);
            try {
                fail.await();
            } catch (InterruptedException e) {
                return;
            }
            throw new IllegalStateException("application failed");
        }
    }

    public static class ListenerTask extends StatusListenerTask {
        /**
         * Static so the test can read what the listener object, created by the task manager,
         * recorded.
         */
        static final Recorder RECORDER = new Recorder();

        @Inject
        public ListenerTask(IStatusController statusController) {
            super(statusController);
        }

        @Override
        public void onStatusSet(StatusEvent statusEvent) {
            RECORDER.onStatusSet(statusEvent);
        }

        @Override
        public void onStatusCleared(StatusEvent statusEvent) {
            RECORDER.onStatusCleared(statusEvent);
        }
    }

    public static class GroupHandlerTask extends StatusGroupHandlerTask {
        /**
         * Every call appends its group set, so the test can check both what the handler was told
         * and that it was told nothing more.
         */
        static final List<Set<StatusGroup>> TOLD = new CopyOnWriteArrayList<>();
        static final BlockingQueue<Boolean> PHASES = new LinkedBlockingQueue<>();
        static final AtomicInteger RESETS = new AtomicInteger();

        @Inject
        public GroupHandlerTask(IStatusController statusController) {
            super(statusController, 10);
            // Every oscillation phase is queued, so the test can watch the phases arrive and then
            // check that they stop after disposal.
            initOscillation(PHASES::add);
        }

        @Override
        protected void onActiveStatusGroupsChanged(Set<StatusGroup> activeStatusGroups) {
            TOLD.add(activeStatusGroups);
        }

        @Override
        public void reset() {
            RESETS.incrementAndGet();
        }
    }

    @BeforeEach
    void buildStation() {
        Application.STARTED.clear();
        // Only the station is prepared here: one controller registered as Ready with an OK port, a
        // device and enabled motion. activate() is left to each test.
        _cabinet.putStatePortData(new StatePortData("Samantha", StatePortState.OK));
        _station.addController(_cabinet, ControllerBootState.Ready);
        _station.addDevice(_arm);
        _station.setMotionEnabled(true);
    }

    private void activate() {
        _controller.setStationProvider(() -> _station);
        _controller.setTaskManager(_taskManager);
        _controller.setProjectManager(_projectManager);
        _controller.activate();
        // Added after activation, so statuses set during activate() produce no recorded events.
        _controller.addStatusListener(_events);
    }

    private Set<StatusGroup> groups() {
        return _controller.getActiveStatusGroups();
    }

    private static Application started() throws InterruptedException {
        return Application.STARTED.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void globalMonitorTellsEveryListenerOfEverySetAndClear() {
        activate();
        final Object information = new Object();
        // The comment and the extra object reach the event unchanged; assertSame below checks that
        // it is the very same object.
        _controller.set(_error, "comment", information);
        // In this controller, setting an active status again does not throw. It yields a second
        // set event whose changed-groups flag is false.
        _controller.set(_error);
        assertTrue(_controller.isSet(_error));
        assertEquals(Set.of(ERROR), groups());
        _controller.clear(_error, "cleared");
        assertFalse(_controller.isSet(_error));
        assertEquals(Set.of(), groups());

        assertEquals(List.of("set ERROR_GENERAL:error", "set ERROR_GENERAL:error", "cleared ERROR_GENERAL:error"),
                _events.lines);
        final StatusEvent first = _events.events.get(0);
        assertEquals("comment", first.getComment());
        assertSame(information, first.getAdditionalInformation());
        assertTrue(first.hasChangedActiveStatusGroups());
        assertFalse(_events.events.get(1).hasChangedActiveStatusGroups());
        assertEquals("cleared", _events.events.get(2).getComment());
        assertTrue(_events.events.get(2).hasChangedActiveStatusGroups());

        // Once removed, the recorder hears nothing more, so its count stays at three.
        _controller.removeStatusListener(_events);
        _controller.set(_error);
        assertEquals(3, _events.lines.size());
    }

    @Test
    void changedGroupsFlagWhenTwoStatusesShareAGroup() {
        activate();
        _controller.set(_error);
        // Trace: true for the first ERROR_GENERAL status, false for the second, false for clearing
        // _error while _error2 is still active, false for clearing _error again (which still
        // produces an event), and true when clearing _error2 empties the group.
        _controller.set(_error2);
        _controller.clear(_error);
        _controller.clear(_error);
        _controller.clear(_error2);
        assertEquals(List.of(true, false, false, false, true),
                _events.events.stream().map(StatusEvent::hasChangedActiveStatusGroups).toList());
    }

    @Test
    void nullIsIgnoredAndAThrowingListenerDoesNotStopTheOthers() {
        activate();
        _controller.addStatusListener(new IStatusListener() {
            @Override
            public void onStatusSet(StatusEvent statusEvent) {
                throw new IllegalStateException("listener fails");
            }

            @Override
            public void onStatusCleared(StatusEvent statusEvent) {
                throw new IllegalStateException("listener fails");
            }
        });
        final Recorder last = new Recorder();
        _controller.addStatusListener(last);
        // Null set and clear are ignored without an exception and produce no event. The recorder,
        // registered after the listener that always throws, still receives both events of _error.
        _controller.set(null);
        _controller.clear(null);
        _controller.set(_error);
        _controller.clear(_error);
        assertEquals(List.of("set ERROR_GENERAL:error", "cleared ERROR_GENERAL:error"), last.lines);
    }

    @Test
    void eachTaskInstanceGetsItsOwnScopedMonitor() throws InterruptedException {
        activate();
        final IExtendedTask task = _taskManager.load(Application.class);
        final TaskManager.TaskInstance firstInstance = _taskManager.start(task);
        final Application first = started();
        final TaskManager.TaskInstance secondInstance = _taskManager.start(task);
        final Application second = started();
        assertNotSame(first.monitor, second.monitor);
        // The IGlobalStatusMonitor and the IStatusController injected into a task are both the
        // controller object itself.
        assertSame(_controller, first.globalMonitor);
        assertSame(_controller, first.controller);

        // Clearing another instance's status through the second scoped monitor does not throw.
        // After the controller clears that status, the first monitor still counts it as set while
        // the controller does not, so a scoped isSet answers from the monitor's own record.
        second.monitor.clear(first.status);
        _controller.clear(first.status);
        assertTrue(first.monitor.isSet(first.status));
        assertFalse(second.monitor.isSet(first.status));
        assertFalse(_controller.isSet(first.status));

        firstInstance.stop();
        assertThrows(IllegalStateException.class, () -> first.monitor.set(first.status));
        // The mode is never AUT here, so no ready or running status appears; HMI stays active
        // because of the second instance's status.
        assertEquals(Set.of(HMI), groups());
        secondInstance.stop();
        assertEquals(Set.of(), groups());
    }

    @Test
    void stationStatusesAtActivationClearOnReturnToReady() {
        // Both bad states are in place before activate(), so activation sets a boot-state error
        // and a SAFETY_STOP status; only their clears are recorded, because the recorder is added
        // afterwards.
        _station.setBootState(_cabinet, ControllerBootState.Booting);
        _station.setStatePort(_cabinet, new StatePortData("Samantha", StatePortState.Error));
        activate();
        assertEquals(Set.of(ERROR, StatusGroup.SAFETY_STOP), groups());

        _station.setBootState(_cabinet, ControllerBootState.Ready);
        _station.setStatePort(_cabinet, new StatePortData("Samantha", StatePortState.OK));
        assertEquals(List.of("cleared ERROR_GENERAL:Boot State: Booting",
                "cleared SAFETY_STOP:Safety State Port Error: Samantha"), _events.lines);
        assertEquals(Set.of(), groups());
    }

    @Test
    void statePortStatusFollowsItsStateAndGroup() {
        activate();
        // Warning twice sets the status once. Warning to Error clears the warning status and sets
        // a general error. An Error on the safety port, whose name is matched regardless of case,
        // sets SAFETY_STOP instead. OK clears the Drives error.
        _station.setStatePort(_cabinet, new StatePortData("Drives", StatePortState.Warning));
        _station.setStatePort(_cabinet, new StatePortData("Drives", StatePortState.Warning));
        _station.setStatePort(_cabinet, new StatePortData("Drives", StatePortState.Error));
        _station.setStatePort(_cabinet, new StatePortData("sAmAnThA", StatePortState.Error));
        _station.setStatePort(_cabinet, new StatePortData("Drives", StatePortState.OK));
        assertEquals(List.of("set warning_non_critical:State Port Warning: Drives",
                "cleared warning_non_critical:State Port Warning: Drives",
                "set ERROR_GENERAL:State Port Error: Drives",
                "set SAFETY_STOP:Safety State Port Error: sAmAnThA",
                "cleared ERROR_GENERAL:State Port Error: Drives"), _events.lines);
    }

    @Test
    void applicationReadyRunningAndFinishedWithError() throws InterruptedException {
        activate();
        final IExtendedTask application = _taskManager.load(Application.class);
        _station.setOperationMode(OperationMode.AUT);
        // A loaded application, AUT mode and a ready station together give READY.
        assertEquals(Set.of(READY), groups());

        final TaskManager.TaskInstance instance = _taskManager.start(application);
        final Application running = started();
        // A running instance replaces READY with RUNNING, next to the HMI status that the
        // application set.
        assertEquals(Set.of(RUNNING, HMI), groups());

        running.fail.countDown();
        instance.awaitEnd();
        // After the instance throws, RUNNING and HMI are gone, READY returns, and ERROR carries
        // "Application finished with error".
        assertEquals(Set.of(READY, ERROR), groups());
        assertTrue(_events.lines.contains("set ERROR_GENERAL:Application finished with error"));
    }

    @Test
    void applicationStatusesFollowModeStationAndPause() throws InterruptedException {
        activate();
        _taskManager.load(ListenerTask.class);
        _station.setOperationMode(OperationMode.AUT);
        // Only ListenerTask is loaded at this point, and AUT mode alone brings no READY.
        assertEquals(Set.of(), groups());

        final IExtendedTask application = _taskManager.load(Application.class);
        // A warning flagged AXIS_NOT_MASTERED keeps READY off while it lasts; once the port is OK
        // again, READY returns.
        _station.setStatePort(_cabinet, new StatePortData("Axes", StatePortState.Warning, Station.AXIS_NOT_MASTERED));
        assertEquals(Set.of(WARNING), groups());
        _station.setStatePort(_cabinet, new StatePortData("Axes", StatePortState.OK, Station.AXIS_NOT_MASTERED));
        assertEquals(Set.of(READY), groups());
        // Disabling motion removes READY, and so does a device in NotReady.
        _station.setMotionEnabled(false);
        assertEquals(Set.of(), groups());
        _station.setMotionEnabled(true);
        _station.setDeviceState(_arm, DeviceState.NotReady);
        assertEquals(Set.of(), groups());
        _station.setDeviceState(_arm, DeviceState.Ready);
        assertEquals(Set.of(READY), groups());

        final TaskManager.TaskInstance instance = _taskManager.start(application);
        started();
        // A paused instance does not count as running: READY returns next to its HMI status. After
        // resume, RUNNING replaces READY, and in T1 only HMI remains.
        instance.pause();
        assertEquals(Set.of(READY, HMI), groups());
        instance.resume();
        assertEquals(Set.of(RUNNING, HMI), groups());
        _station.setOperationMode(OperationMode.T1);
        assertEquals(Set.of(HMI), groups());
        instance.stop();
    }

    @Test
    void applicationStatusesEvaluatedWhileInstancesComeAndGo() throws InterruptedException {
        activate();
        final IExtendedTask application = _taskManager.load(Application.class);
        _station.setOperationMode(OperationMode.AUT);
        final List<TaskManager.TaskInstance> paused = new ArrayList<>();
        // Thirty paused instances stay in place while the host thread starts and stops 300 more,
        // so the set of instances changes throughout the loop.
        for (int i = 0; i < 30; i++) {
            paused.add(_taskManager.start(application));
            paused.get(i).pause();
        }
        final Thread host = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) {
                    _taskManager.start(application).stop();
                }
            } catch (InterruptedException e) {
                // not interrupted here
            }
        });
        host.start();
        try {
            while (host.isAlive()) {
                // Each call is a station change the controller reacts to, so evaluation runs
                // alongside the host thread's starts and stops.
                _station.setMotionEnabled(true);
            }
            // With no running instance left and the thirty paused ones still present, the result
            // must be READY plus HMI.
            assertEquals(Set.of(READY, HMI), groups());
        } finally {
            // Joining and stopping in finally keeps any instance from outliving the test when the
            // assertion fails.
            host.join();
            for (TaskManager.TaskInstance instance : paused) {
                instance.stop();
            }
        }
    }

    @Test
    void finishedWithErrorClearedByNewInstanceAndByUnloading() throws InterruptedException {
        activate();
        final IExtendedTask application = _taskManager.load(Application.class);
        TaskManager.TaskInstance instance = _taskManager.start(application);
        started().fail.countDown();
        instance.awaitEnd();
        // The mode is not AUT, so only ERROR remains after the failure.
        assertEquals(Set.of(ERROR), groups());

        instance = _taskManager.start(application);
        final Application again = started();
        // Starting a new instance clears the finished-with-error status, leaving only the new
        // instance's HMI status.
        assertEquals(Set.of(HMI), groups());
        again.fail.countDown();
        instance.awaitEnd();
        assertEquals(Set.of(ERROR), groups());

        // Unloading the application also clears its finished-with-error status.
        _taskManager.unload(application);
        assertEquals(Set.of(), groups());
    }

    @Test
    void projectChangeClearsAllAndSetsStationAndApplicationStatusesAgain() {
        // Set before activation, so the warning status is active from activation on.
        _station.setStatePort(_cabinet, new StatePortData("Drives", StatePortState.Warning));
        activate();
        _taskManager.load(Application.class);
        _station.setOperationMode(OperationMode.AUT);
        _controller.set(_error);
        // Emptying both lists leaves only the events of the project switch.
        _events.events.clear();
        _events.lines.clear();

        _projectManager.activate("Other project");
        assertEquals(Set.of(WARNING, READY), groups());
        // Compared as a set because the order within each phase is not asserted. The size check
        // rules out duplicates, and the loop requires the three clears to come first, each with
        // the synchronization comment.
        assertEquals(Set.of("cleared ERROR_GENERAL:error",
                "cleared warning_non_critical:State Port Warning: Drives",
                "cleared application_ready:Application can be started",
                "set warning_non_critical:State Port Warning: Drives",
                "set application_ready:Application can be started"), Set.copyOf(_events.lines));
        assertEquals(5, _events.lines.size());
        for (StatusEvent event : _events.events.subList(0, 3)) {
            assertEquals("Cleared because of project synchronization", event.getComment());
        }
    }

    @Test
    void statusListenerTaskHearsEveryEventUntilDisposed() throws InterruptedException {
        activate();
        final TaskManager.TaskInstance instance = _taskManager.start(_taskManager.load(ListenerTask.class));
        _controller.set(_error);
        _controller.clear(_error);
        // A StatusListenerTask instance stays RUNNING while it listens, ends without error on
        // stop, and hears nothing afterwards.
        assertEquals(TaskState.RUNNING, instance.getState());
        instance.stop();
        assertNull(instance.getError());
        _controller.set(_error);
        assertEquals(List.of("set ERROR_GENERAL:error", "cleared ERROR_GENERAL:error"), ListenerTask.RECORDER.lines);
    }

    @Test
    void statusGroupHandlerTaskFollowsGroupsAndOscillatesUntilDisposed() throws InterruptedException {
        activate();
        // _error is active before the handler starts, so its first call is told {ERROR}. _error2
        // leaves the groups unchanged and causes no call, and the warning causes the second call.
        _controller.set(_error);
        final TaskManager.TaskInstance instance = _taskManager.start(_taskManager.load(GroupHandlerTask.class));
        _controller.set(_error2);
        _controller.set(new Status(WARNING, "warning"));
        assertEquals(List.of(Set.of(ERROR), Set.of(ERROR, WARNING)), GroupHandlerTask.TOLD);
        // The phases start with false and then alternate.
        assertEquals(false, GroupHandlerTask.PHASES.poll(10, TimeUnit.SECONDS));
        assertEquals(true, GroupHandlerTask.PHASES.poll(10, TimeUnit.SECONDS));

        // Stopping calls reset exactly once and detaches the handler, so clearing the errors
        // afterwards adds nothing to TOLD.
        instance.stop();
        assertEquals(1, GroupHandlerTask.RESETS.get());
        _controller.clear(_error);
        _controller.clear(_error2);
        assertEquals(2, GroupHandlerTask.TOLD.size());
        // The first pause lets any phase already under way arrive before the queue is emptied; the
        // second pause checks that no new phase comes.
        Thread.sleep(50);
        GroupHandlerTask.PHASES.clear();
        Thread.sleep(50);
        assertTrue(GroupHandlerTask.PHASES.isEmpty());
    }

    @Test
    void booleanSignalerWritesOnlyChangesAndFollowsTheOscillation() {
        final List<Boolean> writes = new ArrayList<>();
        final BooleanSignaler signaler = new BooleanSignaler(new Output("Lamps", "Red", true) {
            @Override
            public void setBooleanValue(boolean value) {
                super.setBooleanValue(value);
                writes.add(value);
            }
        });
        // Only value changes reach the output: the repeated TRUE and the repeated oscillate(true)
        // write nothing, which leaves four writes.
        signaler.signal(BooleanSignal.TRUE);
        signaler.signal(BooleanSignal.TRUE);
        signaler.oscillate(false);
        signaler.signal(BooleanSignal.OSCILLATE);
        signaler.oscillate(false);
        signaler.oscillate(true);
        signaler.oscillate(true);
        signaler.signal(BooleanSignal.FALSE);
        assertEquals(List.of(true, false, true, false), writes);

        // An Output built with false as its third argument does not make signal throw.
        final BooleanSignaler missing = new BooleanSignaler(new Output("Lamps", "Missing", false));
        assertDoesNotThrow(() -> missing.signal(BooleanSignal.TRUE));
    }
}
