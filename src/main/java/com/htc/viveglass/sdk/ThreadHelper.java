/*
 * Runs queued Runnables one at a time on a worker thread that starts when work is posted and exits
 * once the queue is empty. The post methods and run share the static queue and mThread under the
 * queue's lock, so a new task is either seen by the live worker or starts a new one; postToFront
 * jumps ahead of pending tasks while postToBackGround waits its turn.
 */
package com.htc.viveglass.sdk;

import android.os.Looper;
import android.util.Pair;

import java.util.LinkedList;

/*
Runs posted tasks one after another on a single worker thread
1.postToFront
      queues the task ahead of all pending tasks
2.postToBackGround
      appends the task to the end of the queue
 */
class ThreadHelper extends Thread {

    //static member
    private static final String TAG = "ThreadHelper";
    /**
     * Holds each task with its description; every access is synchronized on this list.
     */
    private static final LinkedList<Pair<Runnable, String>> mCmdQueue = new LinkedList<Pair<Runnable, String>>();
    /**
     * Null whenever no worker is alive; set by a posting thread and cleared by the worker, both
     * under the queue lock.
     */
    private static ThreadHelper mThread = null;

    private ThreadHelper() {
        super(TAG);
    }

    private ThreadHelper(String des) {
        super(TAG + ":" + des);
    }

    public static void postToFront(Runnable r, String des) {
        // A task with a null description is dropped and never runs.
        if (des == null) {
            Log.d(TAG, "postToFront des is null");
            return;
        }
        synchronized (mCmdQueue) {
            mCmdQueue.addFirst(new Pair<Runnable, String>(r, des));
            if (mThread == null) {
                Log.d(TAG, "postToFront " + des + " threat.start");
                mThread = new ThreadHelper(des);
                mThread.start();
            } else {
                Log.d(TAG, "postToFront " + des + " threat is runniung");
            }
        }
    }

    public static void postToBackGround(Runnable r, String des) {
        if (des == null) {
            Log.d(TAG, "postToBackGround des is null");
            return;
        }
        synchronized (mCmdQueue) {
            mCmdQueue.add(new Pair<Runnable, String>(r, des));
            if (mThread == null) {
                mThread = new ThreadHelper(des);
                mThread.start();
            }
        }
    }

    public static void postToBackGround(Runnable r) {
        postToBackGround(r, "default");
    }

    public static boolean isForeGroundThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public void run() {
        for (; ;) {
            Pair<Runnable, String> task = null;
            synchronized (mCmdQueue) {
                try {
                    task = mCmdQueue.removeFirst();
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            if (task != null) {
                try {
                    // Only RuntimeException is caught, so a failing task is logged and the next
                    // one still runs.
                    task.first.run();
                } catch (RuntimeException e) {
                    Log.w(TAG, e);
                }
            }
            synchronized (mCmdQueue) {
                // The emptiness check and clearing mThread happen under one lock, so a post made
                // after this point sees null and starts a fresh worker instead of leaving its task
                // unrun.
                if (mCmdQueue.size() == 0) {
                    mThread = null;
                    return;
                }
            }
        }
    }//end run
}
