/*
 * Registers a book order notification for a user by sending a GET with the session key, ISBN and
 * book id. It parses the JSON reply into ServerOrderBookNotification and passes it to BookLogic
 * together with a Subscription built from the constructor values. A result code of "0" broadcasts
 * SUCCEED, and any other code is forwarded through sendResultCode. HTTP errors and exceptions
 * broadcast ERROR, and run surrounds everything with START and END.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerOrderBookNotification;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

class OrderBookNotification extends Request {
	
	
	private static final String TAG = OrderBookNotification.class.getSimpleName();

	private String bookid;
	
	private String bookName;
	
	private String isbn;
	
	private String sessionKey;
	
	private String userId;

    /**
     * userId and bookName are not part of the URL; they only fill the Subscription passed to
     * BookLogic.
     */
    OrderBookNotification(String bookid, String bookName, String isbn, String sessionKey, String userId) {
    	this.bookid =bookid;
    	this.bookName = bookName;
    	this.isbn =isbn;
    	this.sessionKey =sessionKey;
    	this.userId = userId;
    }


	@Override
	public void run() {
		sendEvent(RequestEvent.OrderBookNotification.START, "");
		
		dbgLog(Request.TAG + "," + TAG, "start");
		
		this.orderBookNotification();
		
		dbgLog(Request.TAG + "," + TAG, "end");
		
		sendEvent(RequestEvent.OrderBookNotification.END, "");
	}
	
	
	private void orderBookNotification(){
		
		StringBuilder urlBuilder = new StringBuilder();
		Formatter urlFormatter = new Formatter(urlBuilder);
		// The template receives sessionKey, isbn and bookid, in that order.
		urlFormatter.format(FeedApiURL.SendOrderNotificationUrl(), sessionKey, isbn, bookid);
		urlFormatter.close();

		String targetURL = urlBuilder.toString();
		LogSystemManager logManager = LogSystemManager.getInst();
		logManager.KeepLogRecord(ticket, "Request", targetURL);
		
		dbgLog(TAG, "URL: " + targetURL);
		
        HttpGet request = new HttpGet(targetURL);
        request.addHeader("Accept-Encoding", "gzip");
        // Read and connect timeouts are 60000 ms here, twelve times the 5000 ms used for the OTP
        // login.
        request.getParams().setIntParameter("http.socket.timeout", 60000);
        request.getParams().setIntParameter(
                "http.connection.timeout", 60000);
        request.getParams().setParameter("http.connection.stalecheck", true);
        setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

        // The stream is declared outside the try so the finally block can close a gzip wrapper on
        // every path.
        InputStream is = null;
        try {
	        HttpResponse response = HttpClientHelper.getHttpClient().execute(request);
			
			if(response.getStatusLine().getStatusCode() == 200){
	            is  = response.getEntity().getContent();
	            Header    contentEncoding = response.getFirstHeader("Content-Encoding");
	            if(contentEncoding != null && contentEncoding.getValue().contains("gzip")) 
	            {
	                is = new GZIPInputStream(is);        	
	        	}
	            
	            dbgLog(Request.TAG + "," + TAG, "data parsing");
	            
	            Gson saxGson = new Gson();
	            
	            InputStreamReader inputStreamReader = new InputStreamReader(is);
	            
	            // Gson reads straight from the response stream here, without buffering the body as
	            // a string first.
	            ServerOrderBookNotification bookObjs = saxGson.fromJson(inputStreamReader, ServerOrderBookNotification.class);
	            
	            Subscription subsription = new Subscription();
	            subsription.setBookId(bookid);
	            subsription.setBookISBN(isbn);
	            subsription.setUserId(userId);
	            subsription.setBookName(bookName);
	            
				// BookLogic receives the parsed reply before the result code is checked, so failed
				// results reach it as well.
				BookLogic.getInstance().subscribeBookResult(bookObjs, subsription);
				
				String resultCode = bookObjs.getResultCode();

				// A null resultCode throws here and ends in the general catch as ERROR.
				if (resultCode.equals("0")) {
					
					sendEvent(RequestEvent.OrderBookNotification.SUCCEED, "");
					
					dbgLog(Request.TAG + "," + TAG, "succeed");
					
				} else {
					// Non-zero codes produce no ERROR event from this method; they are handed to
					// sendResultCode, tagged with this request's action name.
					sendResultCode(resultCode, RequestType.ORDER_BOOK_NOTIFICATION.toString());
				}
				
				String responseStr = LogSystemManager.convertStreamToString(is);
				logManager.KeepLogRecord(
						System.currentTimeMillis(),
						"Response from " + targetURL, responseStr);
				
			}else{
				// The body is drained so the connection can be released before ERROR is broadcast
				// with the status code.
				if (response.getEntity() != null) {
					try {
						response.getEntity().consumeContent();
					} catch (IOException ignored) {
					}
				}
				logManager.KeepLogRecord(
						System.currentTimeMillis(),
						"Response from " + targetURL,
						"StatusCode is "
								+ response.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.OrderBookNotification.ERROR, "Http StatusCode"
						+ response.getStatusLine().getStatusCode());
			}
        }catch (ClientProtocolException ex) {
        	// ClientProtocolException is a subclass of IOException, so its catch has to come
        	// first. All three catches log the exception and broadcast ERROR with its simple class
        	// name.
        	logManager.KeepLogRecord(System.currentTimeMillis(), "Exception", ex.toString());
            sendEvent(RequestEvent.OrderBookNotification.ERROR, ex.getClass().getSimpleName());
            ex.printStackTrace();
        } catch (IOException ex) {
        	logManager.KeepLogRecord(System.currentTimeMillis(), "Exception", ex.toString());
            sendEvent(RequestEvent.OrderBookNotification.ERROR, ex.getClass().getSimpleName());
            ex.printStackTrace();
        }catch (Exception ex) {
            // For any other error, indicate such and include the error message
        	logManager.KeepLogRecord(System.currentTimeMillis(), "Exception", ex.toString());
            sendEvent(RequestEvent.OrderBookNotification.ERROR, ex.getClass().getSimpleName());
            ex.printStackTrace();
        } finally {
            // Only a gzip wrapper is closed, which also closes the response stream beneath it.
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
	}
	
	 /**
	  * Broadcasts under the ORDER_BOOK_NOTIFICATION action with the event, message and ticket as
	  * extras.
	  */
	 private void sendEvent(RequestEvent.OrderBookNotification event, String msg) {
	        // Send event to target
	        Intent msgIntent = new Intent(RequestType.ORDER_BOOK_NOTIFICATION.toString());
	        msgIntent.putExtra("event", event);
	        msgIntent.putExtra("message", msg);
            msgIntent.putExtra("ticket", ticket);
	        
	        CommunicationsManager.getInstance().sendBroadcast(msgIntent);
	    }
}
