package com.quatelor.statuscontroller.api.listeners;

import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.IStatusListener;
import com.quatelor.statuscontroller.api.StatusEvent;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.signaler.IOscillatableSignal;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can be used to listen to changes of active {@link StatusGroup StatusGroups}. It provides the possibility to handle
 * Signals using timed execution - for example oscillation of multiple Signals.
 *
 */
public abstract class AbstractStatusGroupHandler implements IStatusListener {

	private final IStatusController _statusController;

	private static final Logger LOG = LoggerFactory.getLogger(AbstractStatusGroupHandler.class);

	private final int _executionInterval;

	private Timer _timer;

	/**
	 * The timer task reads this field on every tick, and the CyclicTaskRunner constructor also
	 * writes it. A later initOscillation therefore changes what a running timer oscillates.
	 */
	private IOscillatableSignal _oscillatableSignals[];

	private class CyclicTaskRunner extends TimerTask {

		boolean oscillationPhase = true;

		public CyclicTaskRunner(final IOscillatableSignal[] oscillatingSignals) {
			_oscillatableSignals = oscillatingSignals;
		}

		@Override
		public void run() {
			// The phase is flipped before use, so the first tick passes false. With a 500 ms
			// interval, the calls are false at 500 ms, true at 1000 ms, and so on.
			oscillationPhase = !oscillationPhase;
			for (final IOscillatableSignal signal : _oscillatableSignals) {
				signal.oscillate(oscillationPhase);
			}
		}
	}

	/**
	 * Creates a handler for the given status controller, oscillating with the given interval in ms.
	 */
	public AbstractStatusGroupHandler(final IStatusController statusController, final int executionInterval) {
		_statusController = statusController;
		_executionInterval = executionInterval;
	}

	/**
	 * This method will be called whenever the active {@link StatusGroup StatusGroups} have changed. Additionally, it is
	 * called once, when calling {@link #initOscillation(IOscillatableSignal...) initOscillation}.
	 *
	 * @param activeStatusGroups
	 *            the new set of active {@link StatusGroup StatusGroups}.
	 */
	protected abstract void onStatusGroupsChanged(Set<StatusGroup> activeStatusGroups);

	/**
	 * Sets the {@link IOscillatableSignal IOscillatableSignals} which will be oscillated once the oscillation is started.
	 *
	 * @param oscillatableSignals
	 */
	protected final void initOscillation(final IOscillatableSignal... oscillatableSignals) {
		// The current groups are reported at once, so signals start out matching the present state
		// without waiting for a change event.
		_oscillatableSignals = oscillatableSignals;
		onStatusGroupsChanged(_statusController.getActiveStatusGroups());
	}

	/**
	 * Stops the timer responsible for the oscillation.
	 */
	public final void stopOscillation() {
		// A cancelled Timer cannot be scheduled again. Setting it to null lets startOscillation
		// build a new one.
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	/**
	 * Starts the timer, which periodically oscillates the initialized signals.
	 */
	public final void startOscillation() {
		if (_timer != null) {
			// timer already started
			return;
		}

		// A Timer is only created when there are signals, so a later call after initOscillation
		// still starts one.
		if ((_oscillatableSignals != null) && (_oscillatableSignals.length > 0)) {
			// The first run and the period both equal the interval. The interval must be positive,
			// or Timer throws IllegalArgumentException.
			_timer = new Timer();
			_timer.scheduleAtFixedRate(new CyclicTaskRunner(_oscillatableSignals), _executionInterval, _executionInterval);
		} else {
			LOG.info("Not starting timer, because no cyclic tasks initialized.");
		}
	}

	/**
	 * Registers this status listener at the status controller.
	 */
	public void register() {
		_statusController.addStatusListener(this);
	}

	/**
	 * Unregisters this status listener from the status controller.
	 */
	public void unregister() {
		_statusController.removeStatusListener(this);
	}

	@Override
	public void onStatusSet(final StatusEvent statusEvent) {
		handleStatusChange(statusEvent);
	}

	@Override
	public void onStatusCleared(final StatusEvent statusEvent) {
		handleStatusChange(statusEvent);
	}

	private void handleStatusChange(final StatusEvent statusEvent) {
		// Only events that changed the active group set are forwarded. The set is queried again
		// from the controller instead of being taken from the event.
		if (statusEvent.hasChangedActiveStatusGroups()) {
			final Set<StatusGroup> activeStatusGroups = _statusController.getActiveStatusGroups();
			LOG.trace("activeStatusGroupsChanged: " + activeStatusGroups);
			onStatusGroupsChanged(activeStatusGroups);
		}
	}
}
