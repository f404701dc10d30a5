package com.quatelor.statuscontroller.api.listeners;

import com.google.inject.Inject;
import com.quatelor.roboticsAPI.applicationModel.tasks.RoboticsAPIBackgroundTask;
import com.quatelor.statuscontroller.api.IStatusController;
import com.quatelor.statuscontroller.api.IStatusListener;

import java.util.concurrent.CountDownLatch;

/**
 * Can be used as {@link RoboticsAPIBackgroundTask}. It implements {@link IStatusListener} interface, in order to listen
 * to any status set and clear events.
 * <p>
 * The following example shows a {@link StatusListenerTask} subclass that logs every {@link Status} set and clear event
 * to the console:
 * 
 * <pre>
 * protected static class StdOutStatusListener extends StatusListenerTask {
 * 
 * 	public StdOutStatusListener(final IStatusController statusController) {
 * 		super(statusController);
 * 	}
 * 
 * 	&#064;Override
 * 	public void onStatusSet(final StatusEvent statusEvent) {
 * 		System.out.println("Status set: "+statusEvent);
 * 	}
 * 
 * 	&#064;Override
 * 	public void onStatusCleared(final StatusEvent statusEvent) {
 * 		System.out.println("Status cleared: "+statusEvent);
 * 	}
 * }
 * </pre>
 *
 */
public abstract class StatusListenerTask extends RoboticsAPIBackgroundTask implements IStatusListener {

	private final IStatusController _statusController;

	/**
	 * Creates a new {@link StatusListenerTask} with the specified {@link IStatusController status controller}.
	 */
	public StatusListenerTask(final IStatusController statusController) {
		_statusController = statusController;
	}

	/**
	 * Registration happens at injection, not in the constructor. Events raised before that point
	 * are not received.
	 */
	@Inject
	private void initListener() {
		_statusController.addStatusListener(this);
	}

	public final void run() throws Exception {
		// Blocks until the thread is interrupted. All work happens in the listener callbacks.
		new CountDownLatch(1).await();
	}

	@Override
	public void dispose() {
		// The listener is removed before teardown. There is no try/finally, so if removal throws,
		// super.dispose is skipped.
		_statusController.removeStatusListener(this);
		super.dispose();
	}
}
