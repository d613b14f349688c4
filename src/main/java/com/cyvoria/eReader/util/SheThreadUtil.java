package com.cyvoria.eReader.util;

/**
 * Base of a task that runs through ExecuteTask: initTask, then doTask while running, then
 * onTaskFinish once isTaskFinish holds. pause and stop make isRunning false, which ends the
 * subclass's doTask loop.
 */
public abstract class SheThreadUtil {
	private volatile boolean running;
	private volatile boolean paused;

	protected abstract void initTask();

	protected abstract void doTask();

	public abstract boolean isTaskFinish();

	public abstract void onTaskFinish();

	public abstract void onTaskPause();

	public abstract void onTaskStop();

	public abstract void onTaskResume();

	public boolean isRunning() {
		return running && !paused;
	}

	public void pause() {
		paused = true;
		onTaskPause();
	}

	public void stop() {
		running = false;
		onTaskStop();
	}

	public class ExecuteTask implements Runnable {
		@Override
		public void run() {
			running = true;
			paused = false;
			initTask();
			if (isRunning()) doTask();
			if (isTaskFinish()) onTaskFinish();
			running = false;
		}
	}
}
