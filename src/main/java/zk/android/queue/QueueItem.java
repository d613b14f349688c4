/*
 * Base for tasks run by PriorityQueueManager. run() records the item in a static map from queue
 * tag to id to item, fires onStart, calls execute(), then fires onEnd and drops the record.
 * destroy() may come from any thread at any point; it sets isStop, calls stopQueueItem(), fires
 * onEnd or leaves it to run(), and drops the record. The static helpers destroy recorded items by
 * tag or id, equals groups ids into buckets, and generateQueueItemId makes ids that fit those
 * buckets.
 */
package zk.android.queue;

import android.util.Log;

import java.util.HashMap;

/**
 * 执行队列任务，可对请求设置优先级，对同类型异步任务cancel
 */
public abstract class QueueItem implements Runnable {

    protected final String TAG = getClass().getSimpleName();

    protected long mId = 0;

    /**
     * Every lookup in the outer map happens under its lock; a tag's inner map exists only after
     * setQueueTag, and run() and destroy() swallow the NullPointerException when it is missing.
     */
    private static HashMap<String, HashMap<Long, QueueItem>> runningTags = new HashMap<String, HashMap<Long, QueueItem>>();

    protected QueueItem(long id) {
        mId = id;
    }

    /**
     * Set only by destroy(), under this item's monitor, and never cleared; a run() that finds it
     * set returns without starting or recording the item.
     */
    protected boolean isStop;

    /**
     * True while run() is between its isStop check and the return of startQueueItem(). A destroy()
     * in that span leaves the end callback to run(), so onEnd never comes before onStart.
     */
    private boolean isStarting;

    protected abstract void execute() throws Exception;

    protected abstract void stopQueueItem() throws Exception;

    protected void startQueueItem() throws Exception {
        if (mQueueItemListener != null) {
            mQueueItemListener.onStart(this);
        }
    }

    protected void endQueueItem() throws Exception {
        if (mQueueItemListener != null) {
            mQueueItemListener.onEnd(this);
        }
    }

    @Override
    public final void run() {
        synchronized (this) {
            if (isStop) {
                return;
            }
            isStarting = true;
        }

        try {
            // Recording before onStart lets the static remove helpers find and destroy the item as
            // soon as it begins.
            synchronized (runningTags) {
                runningTags.get(mQueueTag).put(mId, this);
            }
        } catch (NullPointerException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (DEBUG) {
                Log.d(TAG, toString() + "=start()");
            }
            startQueueItem();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final boolean isStoppedWhileStarting;
        synchronized (this) {
            isStarting = false;
            isStoppedWhileStarting = isStop;
        }
        // A destroy() during the start has already stopped the item and removed its entry, and
        // left only the end callback, which fires here, after onStart. The item does not execute.
        if (isStoppedWhileStarting) {
            try {
                endQueueItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            if (DEBUG) {
                Log.d(TAG, toString() + "=execute()");
            }
            execute();
        } catch (Exception e) {
            // After destroy(), exceptions from execute() are not printed.
            if (!isStop) {
                e.printStackTrace();
            }
        }


        // Under this monitor the end step and destroy() exclude each other; if destroy() came
        // first it already fired onEnd and dropped the record, so both are skipped.
        synchronized (this) {
            if (!isStop) {
                try {
                    if (DEBUG) {
                        Log.d(TAG, toString() + "=end()");
                    }
                    endQueueItem();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    synchronized (runningTags) {
                        runningTags.get(mQueueTag).remove(mId);
                    }
                } catch (NullPointerException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

    private QueueItemListener mQueueItemListener;

    public final void setQueueItemListener(QueueItemListener mQueueItemListener) {
        this.mQueueItemListener = mQueueItemListener;
    }


    /**
     * An item destroyed before it runs receives onEnd with no onStart, and onEnd fires on the
     * destroying thread unless destroy() falls in the start span.
     */
    public interface QueueItemListener {

        void onEnd(QueueItem qItem);

        void onStart(QueueItem qItem);

        void onSuccess(QueueItem qItem, Object data);
    }

    public long getId() {
        return mId;
    }

    protected long mPriority;

    public void setPriority(long Priority) {
        this.mPriority = Priority;
    }

    public Long getPriority() {
        return mPriority;
    }

    public static boolean DEBUG = false;
    protected String mQueueTag;

    /**
     * PriorityQueueManager calls this before execute(); run() needs the tag's map to exist in
     * order to record the item.
     */
    public void setQueueTag(String queueTag) {
        mQueueTag = queueTag;

        synchronized (runningTags) {
            if (runningTags.get(queueTag) == null) {
                runningTags.put(queueTag, new HashMap<Long, QueueItem>());
            }
        }
    }

    public String getQueueTag() {
        return mQueueTag;
    }

    public synchronized void destroy() {
        if (isStop) {
            return;
        }

        try {
            isStop = true;
            stopQueueItem();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!isStarting) {
                endQueueItem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            synchronized (runningTags) {
                runningTags.get(mQueueTag).remove(mId);
            }
        } catch (NullPointerException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For subclasses to report a result; a listener exception is printed and swallowed.
     */
    protected void onSuccess(Object data) {
        if (mQueueItemListener != null) {
            try {
                mQueueItemListener.onSuccess(this, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ids below 10^15 in absolute value compare by id / 10000, truncated toward zero, so 70042
     * equals 70999 but not 80042; larger ids must match exactly. PriorityQueueManager relies on
     * this in contains() and remove().
     */
    @Override
    public boolean equals(Object o) {
        try {
            if (!(o instanceof QueueItem)) {
                return false;
            }

            final long addId = ((QueueItem) o).getId();
            final long nowId = getId();
            final long absAddId = Math.abs(addId);
            final long absNowId = Math.abs(nowId);
            if (absAddId < 1000000000000000l && absNowId < 1000000000000000l) {
                if (DEBUG) {
                    if (addId / 10000 == nowId / 10000) {
                        Log.d(TAG, " equals same addId=" + o.toString() + ", nowId=" + toString());
                    } else {
                        Log.d(TAG, " equals diff addId=" + o.toString() + ", nowId=" + toString());
                    }
                }
                return addId / 10000 == nowId / 10000;
            } else {
                return addId == nowId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public static void removeAllRunning(String queueTag) {
        try {
            HashMap<Long, QueueItem> existRunningTags;
            synchronized (runningTags) {
                existRunningTags = runningTags.get(queueTag);
            }
            if (existRunningTags != null && existRunningTags.size() > 0) {
                synchronized (runningTags) {
                    // The old map is swapped out under the lock and its items are destroyed
                    // outside it: destroy() locks the item and then the registry, so destroying
                    // while holding the registry could deadlock, and destroy()'s own removal then
                    // hits the new map rather than the one being iterated.
                    existRunningTags = runningTags.put(queueTag, new HashMap<Long, QueueItem>());
                }
                if (existRunningTags != null && existRunningTags.size() > 0) {
                    for (QueueItem item : existRunningTags.values()) {
                        if (item != null) {
                            item.destroy();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static QueueItem removeQueueItem(String queueTag, long id) {
        QueueItem item = null;
        synchronized (runningTags) {
            HashMap<Long, QueueItem> existRunningTags = runningTags.get(queueTag);
            if (existRunningTags != null && existRunningTags.size() > 0) {
                item = existRunningTags.remove(id);
            }
        }
        if (item != null) {
            // Destroyed outside the registry lock, for the same lock order as removeAllRunning.
            item.destroy();
        }
        return item;
    }

    private static long mSameRandomIndex = 0;
    private static long mDiffRandomIndex = 0l;

    /**
     * 能保证生成相同类的ID大致是顺序的.(可用于相同类的PriorityQueue，先到先处理)
     */
    public static final synchronized long generateQueueItemId(Class<?> cls, boolean isSame) {
        if (isSame) {
            long hashCode = cls.getSimpleName().hashCode();
            // With a simple-name hash of 7 the ids run 70000, 70001 and so on up to 79999, then
            // wrap; a hash of -7 gives -70000, -70001 and so on. |hash| * 10000 stays below 10^15,
            // so equals puts each class's ids in one bucket.
            long result = hashCode > 0 ? hashCode * 10000 + mSameRandomIndex : hashCode * 10000 - mSameRandomIndex;
            if ((mSameRandomIndex = ++mSameRandomIndex) >= 10000) {
                mSameRandomIndex = 0;
            }
            return result;
        } else {
            // Time in milliseconds times 1000 plus a counter from 0 to 999; once the time exceeds
            // 10^12 ms these ids reach 10^15 and equals compares them exactly. More than 1000 ids
            // within one millisecond wrap the counter and can repeat.
            long result = System.currentTimeMillis() * 1000 + mDiffRandomIndex;
            if ((mDiffRandomIndex = ++mDiffRandomIndex) >= 1000) {
                mDiffRandomIndex = 0;
            }
            return result;
        }

    }

}
