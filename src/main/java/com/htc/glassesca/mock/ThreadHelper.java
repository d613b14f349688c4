/*
 * Runs posted Runnables one at a time on a single background worker thread, which starts on demand
 * and ends when its queue drains. Both post methods add to a shared static queue under its lock
 * and start a worker only if none exists. The worker takes tasks from the head. Under the same
 * lock, it clears mThread and exits once the queue is empty, so the next post starts a fresh
 * thread.
 */
package com.htc.glassesca.mock;

import android.os.Looper;
import android.util.Pair;

import com.htc.viveglass.sdk.Log;

import java.util.LinkedList;

public class ThreadHelper extends Thread {

    private static final String TAG = "ThreadHelper";

    private static final LinkedList<Pair<Runnable, String>> mCmdQueue = new LinkedList<>();
    private static ThreadHelper mThread = null;

    private ThreadHelper() {
        super(ThreadHelper.class.getSimpleName());
    }

    private ThreadHelper(String name) {
        super(ThreadHelper.class.getSimpleName() + ":" + name);
    }

    /**
     * Adds the task to the head, so it runs before everything already waiting but after the task
     * that is running now. A null description drops the task.
     */
    public static void postToFront(Runnable runnable, String des) {
        if (des == null) {
            Log.d(TAG, "postToFront des is null");
            return;
        }

        synchronized (mCmdQueue) {
            Pair<Runnable, String> buf = new Pair<>(runnable, des);
            mCmdQueue.addFirst(buf);
            if (mThread == null) {
                Log.d(TAG, "postToFront " + des+ " threat.start");
                mThread = new ThreadHelper(des);
                mThread.start();
            } else
                Log.d(TAG, "postToFront " + des + " threat is runniung");

        }
    }

    public static void postToBackGround(Runnable runnable, String des) {
        if (des == null) {
            Log.d(TAG, "postToBackGround des is null");
            return;
        }
        synchronized (mCmdQueue) {
            Pair<Runnable, String> buf = new Pair<>(runnable, des);
            mCmdQueue.add(buf);
            if (mThread == null) {
                mThread = new ThreadHelper(des);
                mThread.start();
            }
        }
    }

    public static void postToBackGround(Runnable runnable) {
        postToBackGround(runnable, "default");
    }

    /**
     * True only on the main looper's thread, never on the worker.
     */
    public static boolean isForeGroundThread() {
        // this is main looper, so true
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public void run() {
        while (true) {
            Pair<Runnable, String> buf = null;
            synchronized (mCmdQueue) {
                try {
                    buf = mCmdQueue.removeFirst();
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
            if (buf != null) {
                try {
                    buf.first.run();
                } catch (RuntimeException e) {
                    Log.w(TAG, e.toString());
                }
            }
            synchronized (mCmdQueue) {
                if (mCmdQueue.size() == 0) {
                    mThread = null;
                    break;
                }
            }
        }
    }
}
