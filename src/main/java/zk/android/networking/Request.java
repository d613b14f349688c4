/*
 * Abstract unit of network work that runs inside a queue: subclasses implement execute to do the
 * work and stopRequest to cancel it, and the queue's stop hook is routed to stopRequest. When a
 * RequestListener is set, the request registers itself as its own QueueItem listener and turns
 * each queue callback into a RequestListener call that receives the Request. Failures go through
 * onFail, which stores the error and notifies the listener unless the item is already stopped.
 */
package zk.android.networking;

import zk.android.queue.QueueItem;

/**
 * Base class for all Requests
 */
public abstract class Request extends QueueItem implements Runnable, QueueItem.QueueItemListener {


    /**
     * Callbacks a caller receives about one request; each gets the Request itself so one listener
     * can serve many.
     */
    public interface RequestListener {
        void onSuccess(Request request, Object data);
        void onStart(Request request);
        void onEnd(Request request);
        void onFail(Request request, RequestError error);
    }

    /**
     * Default timeout values that subclasses may read or change.
     */
    protected int CONNECTION_TIMEOUT = 30000;
    protected int SOCKET_TIMEOUT = 30000;
    protected int READ_TIMEOUT = 30000;

    protected RequestListener mRequestListener;
    /**
     * Stays -1 until a subclass records a status code.
     */
    protected int mStatusCode = -1;
    private RequestError mRequestError;


    protected Request(long id) {
        super(id);
    }

    @Override
    protected void stopQueueItem() throws Exception {
        stopRequest();
    }

    @Override
    public void onSuccess(QueueItem item, Object data) {
        if (mRequestListener != null)
            mRequestListener.onSuccess(this, data);
    }


    @Override
    public void onStart(QueueItem request) {
        if (mRequestListener != null)
            mRequestListener.onStart(this);
    }

    @Override
    public void onEnd(QueueItem request) {
        if (mRequestListener != null)
            mRequestListener.onEnd(this);
    }

    protected abstract void execute() throws Exception;

    protected abstract void stopRequest() throws Exception;

    protected void onFail(RequestError mRequestError) {
        // A stopped request neither records the error nor notifies, so a cancelled request never
        // shows up as failed.
        if (!isStop) {
            this.mRequestError = mRequestError;
            if (mRequestListener != null) {
                // An exception thrown by the listener is printed and not rethrown, so it never
                // reaches the code that reported the failure.
                try {
                    mRequestListener.onFail(this, mRequestError);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the listener first and then registers this object with the queue, so queue callbacks
     * reach the adapter methods above; a null listener still registers, and the null checks then
     * drop every callback.
     */
    public final void setRequestListener(RequestListener listener) {
        this.mRequestListener = listener;
        super.setQueueItemListener(this);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public RequestError getRequestError() {
        return mRequestError;
    }

    /**
     * Passes through to the queue's own id generator, so request ids and queue item ids come from
     * one source.
     */
    public static final long generateRequestId(Class<?> type, boolean isThreadSafe) {
        return generateQueueItemId(type, isThreadSafe);
    }
}
