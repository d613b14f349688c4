/*
 * Thin facade over one PriorityQueueManager created in the constructor; every method passes its
 * arguments straight to that manager and adds no logic of its own.
 */
package zk.android.networking;

import zk.android.queue.PriorityQueueManager;

/**
 * RequestManager - A class to handle all requests.
 */
public class RequestManager {
    protected PriorityQueueManager priQmgr;

    public RequestManager(){
        priQmgr = new PriorityQueueManager();
    }

    /**
     * The limit is passed to the queue manager unchanged.
     */
    public RequestManager(int maxImmediateExecution){
        priQmgr = new PriorityQueueManager(maxImmediateExecution);
    }

    public void addRequest(Request request){
        priQmgr.addQueueItem(request);
    }

    /**
     * The time argument goes to the queue manager as is; its meaning is set there.
     */
    public void addRequest(Request request, long time){
        priQmgr.addQueueItem(request, time);
    }

    public void stopRequests(){
        priQmgr.stopAllItems();
    }

    /**
     * Takes the id the request was built with, such as one from Request.generateRequestId.
     */
    public void removeRequest(long id) {
        priQmgr.removeQueueItem(id);
    }

    public int getQueueSize() {
        return priQmgr.getPriorityQueueSize();
    }
}
