/*
 * Runs queued track runnables one at a time on a single daemon thread started by init.
 * addTrackEvent appends a runnable and addFirstTrackEvent puts it at the head. destroyEventHandler
 * interrupts the thread and drops what is pending, and a later init starts a fresh thread.
 */
package net.daum.mf.tiara;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Sends queued event tracks one at a time on its own thread. First-track events jump the queue.
 */
class TiaraEventTrackHandler {

	private final LinkedBlockingDeque<TiaraEventTrackRunnable> queue = new LinkedBlockingDeque<TiaraEventTrackRunnable>();
	private Thread worker;

	public synchronized void init() {
		if (worker != null) {
			return;
		}
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The interrupt from destroyEventHandler ends the loop, either at this check
					// or by making take throw.
					while (!Thread.currentThread().isInterrupted()) {
						queue.take().run();
					}
				} catch (InterruptedException e) {
					// destroyed
				}
			}
		}, "TiaraEventTrack");
		worker.setDaemon(true);
		worker.start();
	}

	public void addTrackEvent(TiaraEventTrackRunnable runnable) {
		queue.offerLast(runnable);
	}

	public void addFirstTrackEvent(TiaraEventTrackRunnable runnable) {
		queue.offerFirst(runnable);
	}

	public synchronized void destroyEventHandler() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		queue.clear();
	}
}
