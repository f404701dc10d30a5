package com.quatelor.statuscontroller.api.listeners;

import com.google.inject.Inject;
import com.quatelor.roboticsAPI.applicationModel.tasks.RoboticsAPIBackgroundTask;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.StatusGroup;
import com.quatelor.statuscontroller.api.signaler.IOscillatableSignal;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Convenience class providing the functionality of an {@link AbstractStatusGroupHandler} as background task.
 * <p>
 * It can be used to listen to the change of active {@link StatusGroup StatusGroups}. It waits until it is interrupted
 * (i.e. canceled/disposed) and then unregisters the internal {@link AbstractStatusGroupHandler} status listener.
 * </p>
 * <p>
 * Additionally, it can also control {@link IOscillatableSignal Signals}.
 * </p>
 */
public abstract class StatusGroupHandlerTask extends RoboticsAPIBackgroundTask {

	/**
	 * Default oscillation interval in ms.
	 */
	private static final int DEFAULT_OSCILLATION_INTERVAL = 500;

	private AbstractStatusGroupHandler _statusHandler;

	private final int _oscillationInterval;

	private final IStatusController _statusController;

	/**
	 * Holds signals given to initOscillation before injection has created the handler. They are
	 * handed over and cleared in initListener.
	 */
	private IOscillatableSignal[] _queuedOscillatableSignals;

	/**
	 * Creates a new {@link StatusGroupHandlerTask} with the default oscillation interval.
	 *
	 * @see #StatusGroupHandlerTask(IStatusController, int)
	 */
	public StatusGroupHandlerTask(final IStatusController statusController) {
		this(statusController, DEFAULT_OSCILLATION_INTERVAL);
	}

	/**
	 * Creates a new {@link StatusGroupHandlerTask} with the given oscillation interval.
	 *
	 * @param oscillationInterval
	 *            the period of a single oscillation in ms. On each oscillation, all oscillating Signals will change
	 *            their state once.
	 */
	public StatusGroupHandlerTask(final IStatusController statusController, final int oscillationInterval) {
		_oscillationInterval = oscillationInterval;
		_statusController = statusController;
	}

	/**
	 * This runs at injection, after the constructor, so initOscillation calls from subclass
	 * constructors are queued in _queuedOscillatableSignals. It is synchronized with
	 * initOscillation so that no call falls between creating the handler and handing over the
	 * queued signals.
	 */
	@Inject
	private synchronized void initListener() {

		_statusHandler = new AbstractStatusGroupHandler(_statusController, _oscillationInterval) {
			@Override
			protected void onStatusGroupsChanged(final Set<StatusGroup> activeStatusGroups) {
				onActiveStatusGroupsChanged(activeStatusGroups);
			}
		};
		if (_queuedOscillatableSignals != null) {
			// The handler now exists, so this also starts oscillation and fires
			// onActiveStatusGroupsChanged once, before the listener is registered.
			initOscillation(_queuedOscillatableSignals);
			_queuedOscillatableSignals = null;
		}
		_statusHandler.register();
	}

	/**
	 * Sets the signals to oscillate. If the internal handler is not yet created, the signals are kept until it is.
	 */
	protected final synchronized void initOscillation(final IOscillatableSignal... oscillatableSignals) {
		if (_statusHandler == null) {
			_queuedOscillatableSignals = oscillatableSignals;
		} else {
			_statusHandler.initOscillation(oscillatableSignals);
			_statusHandler.startOscillation();
		}

	}

	/**
	 * This method will be called as soon as the active status groups change.
	 *
	 * @param activeStatusGroups
	 *            the new set of active {@link StatusGroup StatusGroups}.
	 */
	protected abstract void onActiveStatusGroupsChanged(final Set<StatusGroup> activeStatusGroups);

	public final void run() throws InterruptedException {
		// No code counts this latch down, so run only ends when the thread is interrupted, with
		// InterruptedException.
		new CountDownLatch(1).await();
	}

	public abstract void reset();

	@Override
	public void dispose() {
		try {
			// This requires initListener to have run. super.dispose still runs if stopping,
			// unregistering or reset throws.
			_statusHandler.stopOscillation();
			_statusHandler.unregister();
			reset();
		} finally {
			super.dispose();
		}
	}
}
