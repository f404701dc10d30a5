/*
 * Exercises StatusControllerImpl through its own calls and through tasks run by a TaskManager that
 * the injector component is wired to, with both components activated before each test. The tests
 * cover set and clear bookkeeping and its rejections, group filters on listeners and the
 * changed-groups flag, concurrent sets and listener registration, the scope rules of monitors from
 * createMonitor, and monitors bound to task instances. Tasks report back through static fields,
 * because the task manager creates their objects and the test never holds them directly.
 */
package com.quatelor.statuscontroller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Inject;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.IStatusListener;
import com.quatelor.statuscontroller.api.Status;
import com.quatelor.statuscontroller.api.StatusEvent;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.monitors.IClosableStatusMonitor;
import com.quatelor.statuscontroller.api.monitors.IStatusMonitor;
import com.quatelor.statuscontroller.exception.StatusAlreadySetException;
import com.quatelor.statuscontroller.exception.StatusNotSetException;
import com.quatelor.statuscontroller.exception.StatusOutOfScopeException;
import com.quatelor.statuscontroller.impl.injection.StatusControllerInjectorComponent;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Part 001 as its host joins it: both components wired to the stand-in task manager and activated. */
class StatusControllerTest {

    /**
     * Static because the task manager creates each MonitoredTask object, and cleared before every
     * test so that a leftover entry cannot be polled as the next instance.
     */
    private static final BlockingQueue<MonitoredTask> STARTED = new LinkedBlockingQueue<>();

    private final TaskManager _taskManager = new TaskManager();
    private final StatusControllerImpl _controller = new StatusControllerImpl();
    private final StatusControllerInjectorComponent _injector = new StatusControllerInjectorComponent();
    private final Status _error = new Status(StatusGroup.ERROR_GENERAL, "error");
    private final Status _error2 = new Status(StatusGroup.ERROR_GENERAL, "error 2");
    private final Status _warning = new Status(StatusGroup.WARNING_NON_CRITICAL, "warning");

    /** Records each event as "set|cleared description changed-groups-flag". */
    static final class Recorder implements IStatusListener {
        /**
         * A copy-on-write list, so events can be added on one thread and read on another without
         * locking.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onStatusSet(StatusEvent event) {
            events.add("set " + event.getStatusDescription() + " " + event.hasChangedActiveStatusGroups());
        }

        @Override
        public void onStatusCleared(StatusEvent event) {
            events.add("cleared " + event.getStatusDescription() + " " + event.hasChangedActiveStatusGroups());
        }
    }

    /** Sets a status through its injected monitor, then runs until it is stopped. */
    public static class MonitoredTask implements Runnable {
        @Inject
        IStatusMonitor monitor;
        @Inject
        IStatusController controller;
        final Status status = new Status(StatusGroup.ERROR_GENERAL, "task");

        @Override
        public void run() {
            // The status is set before the object is queued, so once started() returns the object,
            // its status is already active.
            monitor.set(status);
            STARTED.add(this);
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // stopped by the host
            }
        }
    }

    /** Adds a listener from its own thread, then runs until it is stopped. */
    public static class ListeningTask implements Runnable {
        /**
         * Static for the same reason as STARTED. The test waits on ADDED so that it sets statuses
         * only after the task thread has registered the recorder.
         */
        static final Recorder RECORDER = new Recorder();
        static final CountDownLatch ADDED = new CountDownLatch(1);
        @Inject
        IStatusController controller;

        @Override
        public void run() {
            controller.addStatusListener(RECORDER);
            ADDED.countDown();
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // stopped by the host
            }
        }
    }

    @BeforeEach
    void activate() {
        STARTED.clear();
        // The controller is activated before it is handed to the injector component, which is then
        // activated against the same task manager.
        _controller.setTaskManager(_taskManager);
        _controller.activate();
        _injector.setTaskManager(_taskManager);
        _injector.setStatusController(_controller);
        _injector.activate();
    }

    /** The task object whose run() has set its status, taken in start order. */
    private static MonitoredTask started() throws InterruptedException {
        // Waits up to 10 seconds and returns null on timeout, so a task that never starts makes
        // the test fail when it uses the result instead of hanging.
        return STARTED.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void statusBookkeeping() {
        _controller.set(_error);
        _controller.set(_warning);
        assertTrue(_controller.isSet(_error));
        assertEquals(Set.of(_error, _warning), _controller.getActiveStatuses());
        // The group overload filters the active statuses: of _error and _warning, only _error is
        // in ERROR_GENERAL.
        assertEquals(Set.of(_error), _controller.getActiveStatuses(StatusGroup.ERROR_GENERAL));
        assertEquals(Set.of(StatusGroup.ERROR_GENERAL, StatusGroup.WARNING_NON_CRITICAL),
                _controller.getActiveStatusGroups());

        _controller.clear(_error);
        assertFalse(_controller.isSet(_error));
        assertEquals(Set.of(_warning), _controller.getActiveStatuses());
        assertEquals(Set.of(StatusGroup.WARNING_NON_CRITICAL), _controller.getActiveStatusGroups());
    }

    @Test
    void controllerRejectsSetTwiceClearUnsetAndNull() {
        _controller.set(_error);
        // Setting an active status again throws StatusAlreadySetException, clearing an inactive
        // one throws StatusNotSetException, and null throws IllegalArgumentException in all three
        // calls; none of these failed calls changes the active set, as the last assertion checks.
        assertThrows(StatusAlreadySetException.class, () -> _controller.set(_error));
        assertThrows(StatusNotSetException.class, () -> _controller.clear(_warning));
        assertThrows(IllegalArgumentException.class, () -> _controller.set(null));
        assertThrows(IllegalArgumentException.class, () -> _controller.clear(null));
        assertThrows(IllegalArgumentException.class, () -> _controller.isSet(null));
        assertEquals(Set.of(_error), _controller.getActiveStatuses());
    }

    @Test
    void statusesAndListenersStayConsistentAcrossThreads() throws InterruptedException {
        // Forty active error statuses give the reader loop a set of real size to walk while the
        // setter thread adds and removes the warning 200000 times; the test fails if any read
        // throws while the set changes.
        for (int i = 0; i < 40; i++) {
            _controller.set(new Status(StatusGroup.ERROR_GENERAL, "error " + i));
        }
        final Thread setter = new Thread(() -> {
            for (int i = 0; i < 200000; i++) {
                _controller.set(_warning);
                _controller.clear(_warning);
            }
        });
        setter.start();
        // The main thread reads for as long as the setter runs, so reads and writes overlap the
        // whole time.
        while (setter.isAlive()) {
            _controller.getActiveStatuses(StatusGroup.ERROR_GENERAL);
        }

        final List<Recorder> added = new CopyOnWriteArrayList<>();
        final List<Thread> adders = new ArrayList<>();
        // Eight threads add 2000 listeners each, 16000 in all, at the same time.
        for (int t = 0; t < 8; t++) {
            adders.add(new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    final Recorder recorder = new Recorder();
                    _controller.addStatusListener(recorder);
                    added.add(recorder);
                }
            }));
        }
        adders.forEach(Thread::start);
        for (Thread adder : adders) {
            adder.join();
        }
        // Every one of the 16000 listeners must be removable: any that stayed registered would
        // record the set of _error on the next line and fail the check that follows.
        added.forEach(_controller::removeStatusListener);
        _controller.set(_error);
        assertTrue(added.stream().allMatch(recorder -> recorder.events.isEmpty()));
    }

    @Test
    void listenersHearTheirGroupsOnlyUntilRemoved() {
        final Recorder errors = new Recorder();
        final Recorder all = new Recorder();
        final Recorder safety = new Recorder();
        _controller.addStatusListener(errors, StatusGroup.ERROR_GENERAL);
        _controller.addStatusListener(all);
        _controller.addStatusListener(safety, StatusGroup.SAFETY_STOP);

        _controller.set(_error);
        _controller.set(_warning);
        _controller.removeStatusListener(all);
        _controller.clear(_error);

        // errors hears both the set and the clear of _error, each flagged true because
        // ERROR_GENERAL turns on and then off. all was removed before the clear, so it holds only
        // the two sets, and nothing touched SAFETY_STOP.
        assertEquals(List.of("set error true", "cleared error true"), errors.events);
        assertEquals(List.of("set error true", "set warning true"), all.events);
        assertTrue(safety.events.isEmpty());
    }

    @Test
    void changedGroupsFlagOnlyOnFirstSetAndLastClearOfAGroup() {
        final Recorder all = new Recorder();
        _controller.addStatusListener(all);
        // Trace: _error turns ERROR_GENERAL on (true), _error2 joins an active group (false),
        // clearing _error leaves _error2 in the group (false), and clearing _error2 empties it
        // (true).
        _controller.set(_error);
        _controller.set(_error2);
        _controller.clear(_error);
        _controller.clear(_error2);
        assertEquals(List.of("set error true", "set error 2 false", "cleared error false", "cleared error 2 true"),
                all.events);
    }

    @Test
    void listenerAddedFromATaskInstanceIsDroppedWithTheInstance() throws InterruptedException {
        // The listener is registered from the instance's own thread. After the instance stops, the
        // warning set no longer reaches it, so only the error set is recorded.
        final TaskManager.TaskInstance instance = _taskManager.start(_taskManager.load(ListeningTask.class));
        ListeningTask.ADDED.await();
        _controller.set(_error);
        instance.stop();
        _controller.set(_warning);
        assertEquals(List.of("set error true"), ListeningTask.RECORDER.events);
    }

    @Test
    void scopedMonitor() {
        final IClosableStatusMonitor monitor = _controller.createMonitor();
        monitor.set(_error);
        monitor.set(_warning);
        assertTrue(_controller.isSet(_error));
        monitor.clear(_warning);
        assertFalse(_controller.isSet(_warning));
        assertThrows(StatusAlreadySetException.class, () -> monitor.set(_error));
        assertThrows(StatusNotSetException.class, () -> monitor.clear(_warning));

        // Close clears what the monitor still holds, here only _error. After that every call,
        // including a second close, throws IllegalStateException.
        monitor.close();
        assertTrue(_controller.getActiveStatuses().isEmpty());
        assertThrows(IllegalStateException.class, () -> monitor.set(_warning));
        assertThrows(IllegalStateException.class, () -> monitor.clear(_error));
        assertThrows(IllegalStateException.class, monitor::close);
    }

    @Test
    void scopedMonitorRejectsStatusesOutOfItsScope() {
        final IClosableStatusMonitor monitor = _controller.createMonitor();
        // The status is set through another monitor, so this monitor refuses to set it as out of
        // scope, and refuses to clear it as not set because it never set it itself.
        _controller.createMonitor().set(_error);
        assertThrows(StatusOutOfScopeException.class, () -> monitor.set(_error));
        assertThrows(StatusNotSetException.class, () -> monitor.clear(_error));

        monitor.set(_warning);
        // Once the controller clears the warning directly, it leaves this monitor's scope, so
        // clearing it through the monitor throws StatusOutOfScopeException.
        _controller.clear(_warning);
        assertThrows(StatusOutOfScopeException.class, () -> monitor.clear(_warning));
    }

    @Test
    void eachTaskInstanceGetsItsOwnMonitorClosedWithTheInstance() throws InterruptedException {
        final IExtendedTask task = _taskManager.load(MonitoredTask.class);
        final TaskManager.TaskInstance firstInstance = _taskManager.start(task);
        final MonitoredTask first = started();
        final TaskManager.TaskInstance secondInstance = _taskManager.start(task);
        final MonitoredTask second = started();
        // Two instances of one loaded task get different monitors but the same controller object.
        assertNotSame(first.monitor, second.monitor);
        assertSame(_controller, first.controller);
        assertSame(_controller, second.controller);
        // The two statuses are built from the same group and description, and Set.of throws on
        // duplicate elements, so this line passes only while Status equality tells them apart.
        assertEquals(Set.of(first.status, second.status), _controller.getActiveStatuses());

        // Stopping one instance clears only the status set by its own monitor.
        firstInstance.stop();
        assertEquals(Set.of(second.status), _controller.getActiveStatuses());
        secondInstance.stop();
        assertTrue(_controller.getActiveStatuses().isEmpty());
    }

    @Test
    void deactivateClosesTheMonitorsStillBound() throws InterruptedException {
        final TaskManager.TaskInstance instance = _taskManager.start(_taskManager.load(MonitoredTask.class));
        final MonitoredTask running = started();
        // Deactivating the injector closes the monitor still bound to the running instance: its
        // status is cleared and the monitor rejects any further set.
        _injector.deactivate();
        assertFalse(_controller.isSet(running.status));
        assertThrows(IllegalStateException.class, () -> running.monitor.set(_warning));

        // the instance removed after deactivation must not close its monitor a second time
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The default handler catches exceptions thrown on any thread that has no handler of its
        // own, such as one from closing the monitor again during stop. It is reset in finally so
        // that later tests run without it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            instance.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), uncaught);
    }
}
