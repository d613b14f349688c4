package com.cyvoria.eReader.util.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Hands out the one Otto bus. Requests and downloaders post from worker threads, so a post made
 * off the main thread is handed to the main looper and every @Subscribe method runs on the main thread.
 */
public final class BusProvider {
	private static final Bus BUS = new MainThreadBus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}

	private static class MainThreadBus extends Bus {
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		MainThreadBus() {
			super(ThreadEnforcer.ANY);
		}

		@Override
		public void post(final Object event) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.post(event);
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						MainThreadBus.super.post(event);
					}
				});
			}
		}
	}
}
