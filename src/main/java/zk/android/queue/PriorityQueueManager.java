/*
 * Runs QueueItem tasks on a fixed-size ThreadPoolExecutor whose waiting tasks sit in a
 * PriorityBlockingQueue ordered by ascending priority value. Adding an item stamps a priority and
 * this manager's tag on it, so QueueItem can record it in a shared registry of running items under
 * that tag. Removal searches the waiting items first, then that registry. stopAllItems clears both
 * and builds a fresh queue and executor, so the manager stays usable afterward.
 */
package zk.android.queue;

import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityQueueManager {

    private final static String TAG = "PriorityQueueManager";

    protected int ThreadPoolSize = 1;
    protected int initialCapacity = 10;
    protected int keepAliveTime = 100;

    /**
     * Built once from Object.toString(); it keys this manager's entry in QueueItem's running
     * registry and is kept across stopAllItems, so items added after a reset register under the
     * same tag.
     */
    protected final String mQueueTag = toString();

    protected ExecutorService mExecutor;
    protected PriorityBlockingQueue<Runnable> mPriorityQueue;
    protected LinkedBlockingQueue<Runnable> mQueue;

    public PriorityQueueManager() {
        initQueue();
    }

    public PriorityQueueManager(int ThreadPoolSize) {
        this.ThreadPoolSize = ThreadPoolSize;
        initQueue();
    }

    public PriorityQueueManager(int ThreadPoolSize, int keepAliveTime) {
        this.ThreadPoolSize = ThreadPoolSize;
        this.keepAliveTime = keepAliveTime;
        initQueue();
    }

    /**
     * 初始化线程和优先级队列
     */
    private void initQueue() {
        mPriorityQueue = new PriorityBlockingQueue<Runnable>(initialCapacity, new ComparePriority());
        // Core and maximum size are equal and the queue is unbounded, so the pool stays at
        // ThreadPoolSize threads; a task handed over while fewer threads exist starts at once
        // without passing through the priority ordering.
        mExecutor = new ThreadPoolExecutor(ThreadPoolSize, ThreadPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, mPriorityQueue);
    }

    /**
     * 添加队列请求
     */
    public void addQueueItem(QueueItem item) {
        // The current time as priority gives first-come order among waiting items, e.g. an item
        // added at 1000 ms runs before one added at 1005 ms.
        addQueueItem(item, System.currentTimeMillis());
    }

    /**
     * 添加队列请求 优先级
     */
    public synchronized void addQueueItem(QueueItem item, long Priority) {
        // contains() uses QueueItem.equals, so the item is dropped when a waiting item in the same
        // id bucket is queued; running items are no longer in the queue and do not block it.
        if (item != null && !mPriorityQueue.contains(item)) {
            item.setPriority(Priority);
            item.setQueueTag(mQueueTag);
            mExecutor.execute(item);
        }
        if (DEBUG) {
            DEBUG("Queue=" + mPriorityQueue.size());
        }
    }

    public synchronized void stopAllItems() {
        try {
            mPriorityQueue.clear();
            mExecutor.shutdownNow();
            QueueItem.removeAllRunning(mQueueTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // shutdownNow interrupts the old workers, and a shut-down executor rejects new tasks, so
        // later additions need the new executor and queue.
        initQueue();
    }

    /**
     * 移除队列
     */
    public synchronized void removeQueueItem(long id) {
        QueueItem item = null;
        for (Iterator<Runnable> iterator = mPriorityQueue.iterator(); iterator.hasNext(); ) {
            QueueItem existItem = (QueueItem) iterator.next();
            if (existItem.getId() == id) {
                item = existItem;
                break;
            }
        }

        // An item not found among waiting ones may already be running, and is then destroyed
        // through the registry. The queue is then left alone: a clone of it that the worker queued
        // meanwhile under the same id (CommunicationLogic's preemption) must stay and run.
        if (item == null) {
            try {
                if (QueueItem.removeQueueItem(mQueueTag, id) != null) return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (item == null) {
            item = new QueueItem(id) {

                @Override
                public void execute() throws Exception {
                }

                @Override
                protected void stopQueueItem() throws Exception {
                }
            };
        }

        // remove() matches by QueueItem.equals, so the placeholder removes the first waiting item
        // in its id bucket, e.g. id 123456789 matches a waiting 123450001, while the registry
        // lookup above needs the exact id.
        mPriorityQueue.remove(item);

        if (DEBUG) {
            DEBUG("removeRequest=" + id);
            printQueue();
        }
    }

    public int getPriorityQueueSize() {
        return mPriorityQueue.size();
    }

    private void printQueue() {
        DEBUG("========S========");
        for (Iterator<Runnable> iterator = mPriorityQueue.iterator(); iterator.hasNext(); ) {
            QueueItem existItem = (QueueItem) iterator.next();
            DEBUG("id=" + existItem.getId());
        }
        DEBUG("========E========");
    }

    private static class ComparePriority<T extends QueueItem> implements Comparator<T> {

        @Override
        public int compare(T o1, T o2) {
            // Priorities compare as Long values, ascending; items with equal priority have no
            // fixed order among themselves.
            return o1.getPriority().compareTo(o2.getPriority());
        }
    }

    public static boolean DEBUG = false;

    private void DEBUG(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
