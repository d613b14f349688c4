/*
 * Started service that stays alive through START_STICKY so that it is told when the user removes
 * the app's task. At that point it cancels the notification with id 11, clears the temporary
 * picture folder of any recorded opened book, and finishes the main activity.
 */
package com.cyvoria.eReader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;

public class StickyService extends Service {

	  // don't want this service to be directly bound to by anything
	  @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }

	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    return START_STICKY;
	  }

	  @Override
	  public void onTaskRemoved(Intent rootIntent) {
		  // The id 11 matches the notification that AudioBookKeepForgroundService starts in the
		  // foreground.
		  cancelAudioNotification();
		  MainActivityV5 activity = HBApplication.getInstance().getMainActivity();
		  if(activity != null) {//force exit activity
			  // Cleanup runs only when the main activity is still registered with the application
			  // and a non-empty book id is recorded.
			  String bookId = UserPreferencesManager.getInstance().getPrefAr3dbookOpenedBookID();
			  if (bookId != null && bookId.length() > 0) {
				  String rootFolder = BookManager.getInstance().getBookAR3DPicturesDir(bookId, false);
				  // Only the tmp subfolder under the book's picture directory is emptied.
				  rootFolder = rootFolder + "/tmp";
				  FileUtil.clearFolder(new File(rootFolder));
				  // Resetting the id to empty keeps a later task removal from clearing the same
				  // folder again.
				  UserPreferencesManager.getInstance().setPrefAr3dbookOpenedBookID("");
			  }
			  activity.finish();
			  activity.finishAndRemoveTask();
		  }
	  }


	private void cancelAudioNotification(){
		NotificationManager notification_manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notification_manager.cancel(11);
	}

}
