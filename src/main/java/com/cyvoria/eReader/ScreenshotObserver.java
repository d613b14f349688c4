/*
 * Observes content changes and shows a toast when a changed Uri lies under the external images
 * media path, treating it as a screenshot.
 */
package com.cyvoria.eReader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

public class ScreenshotObserver extends ContentObserver{
	
	private String mUri;
	private final Context context;
	
	public ScreenshotObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	 @Override
     public void onChange(boolean selfChange, Uri uri) {
         super.onChange(selfChange, uri);
		
         String uri_string = uri.toString();
         // mUri remembers the last Uri reported, so repeated callbacks for the same image toast
         // once, while a different image Uri toasts again.
         if(uri_string.contains("content://media/external/images/media")){
        	 // 排除截圖時無法判斷是否已經截圖的問題
	         if(!uri_string.equals(mUri)){
				 mUri = uri_string;
	     		 Toast.makeText(context, "偵測到截圖行為！", Toast.LENGTH_SHORT).show();
	         }
	     }
     }
     
     @Override
     public boolean deliverSelfNotifications() {
         return super.deliverSelfNotifications();
     }

}
