/*
 * Shows the recently read bookshelf. A cursor loader fetches local content ordered by read time
 * and feeds it to both the cover adapter and the list adapter, while a second loader fills the
 * series adapter. startLoader restarts the content loader, and onCreateLoader builds that loader
 * from the fragment's current category and package and the saved not-downloaded flag. Category,
 * package and mode changes go to the base class first and are then saved as shelf preferences.
 * After the first finished load the toolbar loader is started once, and every finished load
 * restores the scroll position.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

import java.util.Formatter;

/**
 * 最近閱讀書櫃
 */
public class LastReadShelfFragment extends BaseLocalFragment
{
   /**
    * Loader id of the main content query; it differs from the two track loader ids below, so
    * onCreateLoader and the callbacks can tell the loaders apart.
    */
   private static final int	ID_LOCAL_CONTENT = 5;
   
   private static final String FORMAT_ALL = "-1";
   private static final String ORDER_DOWNLOAD = "0";
   /**
    * ORDER_READTIME is the only order this fragment passes, both in the bundle and to the content
    * loader.
    */
   private static final String ORDER_READTIME = "1";
   
   private static final int LOADER_ID_LOCAL_TRACK_SERIES = 1; //最近閱讀系列上架
   private static final int LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK = 3;// 最近閱讀書籍Loader
   
   /**
    * Set after the first finished load, so the toolbar loader starts only once per fragment
    * instance.
    */
   private boolean isStartToolbarLoader = false; 
   
   
   public static LastReadShelfFragment newInstance(ShePair category, ShePair pkg, int mode)
   {
      LastReadShelfFragment fragment = new LastReadShelfFragment();
      fragment.setFilter(category, pkg, mode);
      return fragment;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // The toolbar starts in DOWNLOAD type for the current mode, and enableEditMode switches it
      // back to this same type.
      setToolBar(mode, ToolBarFragment.TOOLBAR_TYPE.DOWNLOAD);
      return view;
   }
   
   @Override
   public void onCategoryClick(ShePair categoryData)
   {
      super.onCategoryClick(categoryData);
      
      String categoryId = categoryData.first;
      String categoryName = categoryData.second;
      Log.i(this.getClass().getSimpleName(), "onCategoryClick(" + categoryId + ", " + categoryName + ")");
      // Saves the new category with the current package and mode under the same "-5" key that the
      // package and mode handlers use, so the three settings are stored together.
      BookShelfLogic.getInstance().saveShelfPref("-5", categoryData, pkg, mode.ordinal(), "");
   }
   
   @Override
   public void onPkgClick(ShePair pkgData)
   {
      super.onPkgClick(pkgData);
      
      String pkgId = pkgData.first;
      String pkgName = pkgData.second;
      Log.i(this.getClass().getSimpleName(), "onPkgClick(" + pkgId + ", " + pkgName + ")");
      BookShelfLogic.getInstance().saveShelfPref("-5", category, pkgData, mode.ordinal(), "");
   }
   
   @Override
   public void switchToMode(ToolBarFragment.BOOKSHELF_MODE m)
   {
      super.switchToMode(m);
      // Stores the ordinal of the new mode m, together with the current category and package.
      BookShelfLogic.getInstance().saveShelfPref("-5", category, pkg, m.ordinal(), "");
   }

   @Override
   public void unsubscription()
   {
      // DO NOTHING---------->
   }
   
   @Override
   public boolean enableEditMode()
   {
      boolean isEnable = super.enableEditMode();
      if (isEnable)
      {
         // The toolbar goes back to DOWNLOAD type only when the base class reports that edit mode
         // was enabled.
         tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.DOWNLOAD);
      }
      return isEnable;
   }

   @Override
   public void startLoader()
   {
      Bundle data = new Bundle();
      data.putString("category id", "-1");
      data.putString("user id", SystemManager.getInstance().getCurrentUser());
      data.putString("package id", "-1");
      data.putString("format id", FORMAT_ALL);
      data.putString("order id",  ORDER_READTIME);
      data.putBoolean("is_undownload", false);
      data.putBoolean("is_uncategory", false);
      //启动全部最近阅读的数据加载任务
      if (isAdded())
      {
         // getLoaderManager needs the fragment attached to an activity, hence the isAdded guard;
         // restartLoader drops any running query with this id and starts a new one, so changed
         // filters take effect.
         getLoaderManager().restartLoader(ID_LOCAL_CONTENT, data, this);
      }
   }

   @Override
   public void stopLoader()
   {
      if (isAdded())
      {
         // Only the content loader is destroyed; the series loader is left as it is.
         getLoaderManager().destroyLoader(ID_LOCAL_CONTENT);
      }
   }
   
   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle)
   {
      String categoryId = category.first;
      String pkgId = pkg.first;

      Log.d("", "loaderId:" + loaderId + ",categoryId:" + categoryId + ",pkgId:" + pkgId);

      Loader<Cursor> loader = null;
      if (loaderId == ID_LOCAL_CONTENT)
      {
         // The content query takes the category id, the package id, the saved not-downloaded flag
         // as a string, and the read-time order.
         loader = BookShelfLogic.getInstance().getLocalDownloadedContentLoader(categoryId,pkgId, String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()), ORDER_READTIME);
      }
      else if (loaderId == LOADER_ID_LOCAL_TRACK_SERIES)
      {
         // Loader 1 must be started with a non-null bundle holding "isbn_id", or this line throws.
         String bookId = bundle.getString("isbn_id");
         loader = BookShelfLogic.getInstance().getTrackSeriesLoader(SystemManager.getInstance().getCurrentUser(),
            bookId, PersonalLogic.getInstance().getLastLocalUnDownload(), categoryId, pkgId);
      }
      return loader;
   }
   
   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data)
   {
      if (loader.getId() == LOADER_ID_LOCAL_TRACK_SERIES)
      {
         Log.v(TAG, "onLoadFinished ID_LOCAL_SERIES count:" + (data != null ? data.getCount() : 0));
         this.seriesAdapter.swapCursor(data); 
      }
      else if (loader.getId() == ID_LOCAL_CONTENT)
      {
         // A null or closed cursor is skipped, and the adapters keep their previous cursor.
         if (null != data && !data.isClosed())
         {
            // Both the cover view and the list view show the same cursor.
            localCoverAdapter.swapCursor(data);
            localListAdapter.swapCursor(data);
            
            // 获取最近阅读个数
            int count = 0;
            int seriesCol = data.getColumnIndex("seriesNumber");
            // Rewinds to before the first row so the loop visits every row, wherever the cursor
            // was left.
            data.moveToPosition(-1);
            
            while (data.moveToNext())
            {
               // Sums the seriesNumber column over all rows; rows holding "2" and "3" give a count
               // of 5, which is formatted below as the last local category name followed by "(5)".
               int number = Integer.parseInt(data.getString(seriesCol));
               count = count + number;
            }
            
            StringBuilder sb = new StringBuilder();
            Formatter f = new Formatter(sb);
            f.format("%s(%d)", PersonalLogic.getInstance().getLastLocalCategory().second, count);
            f.close();
            Log.v(TAG, "onLoadFinished ID_LOCAL_CONTENT count:" + data.getCount());
         }
      }
      
      // This check runs after either loader finishes, so whichever load completes first starts the
      // toolbar loader.
      if (!isStartToolbarLoader)
      {
         startToolBarLoader();
         isStartToolbarLoader = true;
      }

      // Runs after every finished load so the shelf returns to where the user was.
      restoreScrollPosition();
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      // The adapters release the cursor before the loader closes it; the null checks cover
      // adapters that have not been created yet.
      if (loader.getId() == LOADER_ID_LOCAL_TRACK_SERIES)
      {
         if (this.seriesAdapter != null)
         {
            seriesAdapter.swapCursor(null);
         }
      }
      else if (loader.getId() == ID_LOCAL_CONTENT)
      {
         if (this.localCoverAdapter != null)
         {
            localCoverAdapter.swapCursor(null);
         }

         if (this.localListAdapter != null)
         {
            localListAdapter.swapCursor(null);
         }
      }
   }
   
   @Override
   public BookLogic.BookSelfType getBookSelfType()
   {
      // Tells shared book logic that this shelf is the local read-time shelf.
      return BookLogic.BookSelfType.Local_Read_Time;
   }
}
