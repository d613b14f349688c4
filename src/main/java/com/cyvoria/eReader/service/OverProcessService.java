/*
 * Exposes a Messenger binder for bound clients. Each incoming Message carries a Bundle, which the
 * handler unpacks into an OverProcessServiceNotify and posts on the shared event bus for
 * subscribers to act on.
 */
package com.cyvoria.eReader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.cyvoria.eReader.util.events.BusProvider;

public class OverProcessService extends Service {
    public static final String OVER_PROCESS_TYPE = "OverProcessType";
    public static final String PROCESS_ID = "ProcessID";
    public static final String ARTICLE_ID = "ArticleId";
    public static final String BOOK_ID = "BookId";
    public static final String USER_ID = "UserId";
    public static final String ARTICLE_TYPE = "ArticleType";
    /**
     * The handler uses the no-argument Handler constructor, so messages run on the looper of the
     * thread that creates the service.
     */
    private Messenger msg = new Messenger(new MessageHanlder());

    @Override
    public IBinder onBind(Intent intent) {
        return msg.getBinder();
    }
    public class MessageHanlder extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Enum.valueOf throws if the type string is missing or names no constant, so senders
            // must set OVER_PROCESS_TYPE to an exact constant name. A missing ARTICLE_TYPE reads
            // as 0.
            OverProcessType type = OverProcessType.valueOf(bundle.getString(OVER_PROCESS_TYPE));
            String pid = bundle.getString(PROCESS_ID);
            String articleId = bundle.getString(ARTICLE_ID);
            String bookId = bundle.getString(BOOK_ID);
            String userId = bundle.getString(USER_ID);
            int articleType = bundle.getInt(ARTICLE_TYPE);
            OverProcessServiceNotify notify = new OverProcessServiceNotify(type,pid,articleId,bookId, userId,articleType);
            BusProvider.getInstance().post(notify);
        }
    }
    /**
     * Only one request type is defined.
     */
    public enum OverProcessType {
        OPEN_RECOMMEND_ARTICLE,
    }
}
