/*
 * Boolean flag that lock sets and that clears itself after lockTime milliseconds through a
 * one-shot Timer, or earlier through unlock.
 */
package com.cyvoria.eReader.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class BooleanAutoReleaseLock {
	private AtomicBoolean isLock = new AtomicBoolean(false);
	private long		lockTime;

	public BooleanAutoReleaseLock(final long lockTime) {
		this.lockTime = lockTime;
	}

	public boolean isLocked() {
		return isLock.get();
	}

	/**
	 * Each call starts a new Timer thread, which cancels itself after clearing the flag.
	 */
	public void lock() {
		isLock.set(true);

		final Timer timer = new Timer();
		timer.schedule(
			new TimerTask() {

				@Override
				public void run() {
					isLock.set(false);
					timer.cancel();
				}

			}, lockTime
		);
	}

	public void unlock() {
		isLock.set(false);
	}
}
