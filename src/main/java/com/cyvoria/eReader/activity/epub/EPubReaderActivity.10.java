package com.cyvoria.eReader.activity.epub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.epub.NewEPubStructure;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.squareup.otto.Subscribe;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EPubReaderActivity extends BaseReaderActivity implements OnFragmentAction
{
    private static final String LOGTAG = EPubReaderActivity.class.getSimpleName();

    public abstract interface TrialBookListener
    {
        public abstract void onOverTrialPage();
    }

    protected String bookId;
    protected boolean isMetaReady;
    protected DownloadLogic.DownloadingListener streamingListener;
    private int mDeviceWidth = 0;
    private float mDeviceDensity = 0;
    private BookSetting settingData;
    private int mNowChapter = 1;
    
    QuickPopupViewC popoutSettingView;
    boolean mIsClassicalDocument = false;
    private boolean mIsVertical = false;
    protected int mFormat;

    private EPubRenderView eRenderView;
    private ImageButton bookDrawLineImg;
    private boolean isInitChapter = true;
    
    private List<ImageView> mDrawLineImgViewList = new ArrayList<ImageView>();
    private FrameLayout mEReaderLayout; 
    ReaderQuickMenuFragment mQuickMenuFragment;
    
    public boolean isInitChapter()
    {
        return isInitChapter;
    }

    public void setInitChapter(boolean isInitChapter)
    {
        this.isInitChapter = isInitChapter;
    }

    private Map<Integer, com.cyvoria.eReader.db.book.data.BookDrawLine> mDrawLineMap = new HashMap<Integer, com.cyvoria.eReader.db.book.data.BookDrawLine>();
    private Map<Integer, String> mDrawLinePosMap = new HashMap<Integer, String>(); 
    
    protected boolean isChapterDownloaded(String bookId, int chapter)
    {
    	return DownloadLogic.getInstance().isChapterDownloaded(bookId, chapter);
    }
    
    protected boolean bookMetaIsFinish(String bookId)
    {
    	return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
    }
    
    public void checkMetaDownload()
    {
        // Once the metadata is found complete, the check is not repeated.
        if ( ! isMetaReady )
        {
        	isMetaReady = bookMetaIsFinish(bookId); 
        }
    }
    
    protected ReaderLoadingView loadingView;
    private int mDownloadingProgress = 0;

    @Subscribe
    public void downloadProgressChanged(DownloadTaskProgressEvent downloadProgressEvent)
    {
        Log.d(LOGTAG, "downloadProgressChanged getChapter:" + downloadProgressEvent.getChapter() + ",getPercentage: " + downloadProgressEvent.getPercentage());
        ReaderLoadingView loadingView = this.loadingView;
        try
        {
            // The event is dropped unless a loading view exists and it belongs to this book. The
            // try/catch also covers a null bookId.
            if (loadingView != null && downloadProgressEvent != null && bookId.equals(downloadProgressEvent.getBookId()))
            {
                // chapter 0 fills the first 20% of the bar, the other chapters the remaining 80%
                int percentage;
                if (downloadProgressEvent.getChapter() == 0)
                {
                    // A 50% chapter-0 event gives 10. A 50% event for any other chapter gives
                    // 20+40 = 60.
                    percentage = (int) (downloadProgressEvent.getPercentage() * 0.2);
                }
                else
                {
                    percentage = 20;
                    percentage += (int) (downloadProgressEvent.getPercentage() * 0.8);
                }
                final int mPercentage = percentage;
                if (downloadProgressEvent != null)
                {
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // The bar only moves forward. Out-of-order or repeated events with a
                            // lower value are ignored, and the check runs on the UI thread, where
                            // mDownloadingProgress is written.
                            if (EPubReaderActivity.this.loadingView != null && mDownloadingProgress < mPercentage)
                            {
                                EPubReaderActivity.this.loadingView.setProgress(mPercentage);
                                mDownloadingProgress = mPercentage;
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private Handler mHandler;

     private Toast mToast;

    protected void onResume()
    {
        super.onResume();
        
        // Both the download listener and the event bus are registered on every resume, so progress
        // events reach downloadProgressChanged while the activity is visible.
        DownloadLogic.getInstance().registerDownloadingListener(streamingListener);
        BusProvider.getInstance().register(this);
    }

    private void restoreHightLight()
    {
        // Both maps and the tag views are cleared before restoring, so the state holds only the
        // current chapter's highlights.
        mDrawLineMap.clear();
        mDrawLinePosMap.clear();
        cleanDrawlineTag();

        //遍历BookDrawLine
        Cursor c = BookLogic.getInstance().getBookDrawLineByChapter(bookId, String.valueOf(eRenderView.getCurrentChapter()));
        if (c != null)
        {
            if (c.moveToFirst())
            {
                // This marks that a restore is in progress and resets the counters.
                // mRestoringDLCount is increased once for each highlight sent to the view.
                isRestoringDLing = true;
                mRestoringDLCount = 0;
                mInsertDLCount = 0;
                do
                {
                    // Each stored highlight is turned into a JS array literal
                    // ['start','end','color'] for the render view. A missing color falls back to
                    // "#aabbcc".
                    String[] datas = 
                    {
                        c.getString(c.getColumnIndex("startOffset")),
                        c.getString(c.getColumnIndex("endOffset")),
                        c.getString(c.getColumnIndex("color"))
                    };
                    
                    if(datas[2] == null)
                    {
                        datas[2] = "#aabbcc";
                    }
                    
                    String node = "['" + datas[0] + "','" + datas[1] + "','" + datas[2] + "']";
                    eRenderView.restoreHighlightNode(node);
                    Log.d(LOGTAG, "restoreHightLight(): " + node);
                    
                    mRestoringDLCount++;
                }
                while (c.moveToNext());
            }
            c.close();
        }
        
        // The background JS is applied again after the highlights only when the saved background
        // is "#252525". getBackgroundColor must not be null here.
        if(settingData.getBackgroundColor().equals("#252525"))
        {
            eRenderView.backgroundcolorjs();
        }
    }
    
    private void removeHighlight()
    {        
        eRenderView.removeAllHighlight();
    }

    protected void showDeleteBookOrderFail()
    {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        mDialog.setCancelable(false);

        mDialog.setMessage("取消新刊追蹤失敗");
        mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }

    protected void showOrderBookOrderFail()
    {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        mDialog.setCancelable(false);

        mDialog.setMessage("加入新刊追蹤失敗");
        mDialog.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }



    @Override
    public void login()
    {

    }

    @Override
    public void addFragment(Fragment fragment, int... args)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (args.length)
        {
        case 2:
            ft.setCustomAnimations(args[0], args[1]);
            break;
        case 4:
            ft.setCustomAnimations(args[0], args[1], args[2], args[3]);
            break;
        default:
            break;
        }
        ft.replace(R.id.epub_reader_main_layout, fragment);
        ft.addToBackStack(null);
        ft.commit();
        // Executing pending transactions right away makes the new fragment usable as soon as this
        // returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public Activity getActivity()
    {
        return null;
    }

    private void cleanDrawlineTag()
    {
        for(ImageView imgv: mDrawLineImgViewList)
        {
            mEReaderLayout.removeView(imgv);
        }
        mDrawLineImgViewList.clear();
    }
    
    private void hideDrawlineTag()
    {
        for(ImageView view : mDrawLineImgViewList)
        {
            view.setVisibility(View.GONE);
        }
    }
    
    private void showDrawlineTag()
    {
        for(ImageView view : mDrawLineImgViewList)
        {
            view.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * This asks the render view for the position of each known highlight key. The results are
     * expected to arrive asynchronously and fill mDrawLinePosMap.
     */
    public void queryDrawLine(int chapter)
    {
        if(mDrawLineMap.size() != 0)
        {
            Iterator<Map.Entry<Integer,com.cyvoria.eReader.db.book.data.BookDrawLine>> it = mDrawLineMap.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry<Integer,com.cyvoria.eReader.db.book.data.BookDrawLine> entry = it.next();
                Log.d(LOGTAG, "queryDrawLine() index:" + String.valueOf(entry.getKey()));
                eRenderView.getHighlightPosition(entry.getKey());
            }            
        }
    }
    
    public void deleteDrawLineMap(BookDrawLine dl)
    {
//      mDrawLineMap：<色線的固定編號，BookDrawLine>        
//      mDrawLinePosMap ：<色線的固定編號，座標>    

        Iterator<Map.Entry<Integer,BookDrawLine>> it = mDrawLineMap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Integer,BookDrawLine> entry = it.next();
            BookDrawLine objDl = entry.getValue();
            if(  (dl.getBookId() == objDl.getBDId()) &&
                 (dl.getChapter() == objDl.getChapter()) &&
                 (dl.getStartOffset() == objDl.getStartOffset()) &&
                 (dl.getEndOffset() == objDl.getEndOffset()) )
            {
                mDrawLinePosMap.remove(entry.getKey());
                it.remove();
            }
        }        
    }
    
    private void checkDrawlineTag()
    {
        Log.d(LOGTAG, "checkDrawlineTag ,mDrawLinePosMap.size():" + mDrawLinePosMap.size());
        // Old tag views are always removed first, so redrawing never stacks duplicates, even when
        // the method returns early.
        cleanDrawlineTag();
        
        if(mDrawLinePosMap.size() == 0)
        {
            return;
        }

        // no note tags for vertical classical documents
        if(mIsVertical && mIsClassicalDocument)
        {
            return;
        }
        
        // The maximum number of tags in one row is the usable width, less a 15dp margin on each
        // side, divided by a 40dp step. With convertDpToPixel(mDeviceWidth) at 1080 and density 3,
        // that is (1080-90)/120 = 8.
        int limitCount = (int) 
                ((int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) - 30*mDeviceDensity)
                / (40*mDeviceDensity));
        
        int leftMargin = (int) (15*mDeviceDensity);        
        int count = 0;
        
        Iterator<Map.Entry<Integer,String>> it = mDrawLinePosMap.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Integer,String> entry = it.next();

            // The position string is "x,y", and only x is used. A non-numeric x makes
            // Float.valueOf throw, and nothing here catches it.
            String[] xy = entry.getValue().split(",");  
            int x = 0;
            if( xy.length > 0 && xy[0] != null)
            {
                x = (int)Float.valueOf(xy[0]).floatValue();
            }
            
            // A tag belongs to the current page only when its x coordinate falls in that page's
            // width band. With mDeviceWidth 1080, x 2500 gives 2500/1080+1 = 3, so it shows on
            // page 3. Integer division is what makes the band.
            if( ( x / mDeviceWidth + 1 ) == eRenderView.getCurrentPage() )
            {
                // The count rises before the limit check, so at most limitCount-1 tags are placed.
                // An entry that is skipped below, because it has no BookDrawLine or an empty note,
                // still uses up a slot.
                if( ++count >= limitCount )
                {
                    break;
                }

                
                FrameLayout.LayoutParams pbm = new FrameLayout.LayoutParams(
                        SystemManager.getInstance().convertDpToPixel(30),
                        SystemManager.getInstance().convertDpToPixel(30)
                        );
                pbm.setMargins(leftMargin, 0, 0, 0);            
                final ImageView bookDrawLineImg = new ImageView(this);
                
                final BookDrawLine dl = mDrawLineMap.get(entry.getKey());
                
                if(dl == null)
                {
                    continue;
                }
                
                if( dl.getNote() == null || dl.getNote().equals(""))
                {
                    continue;
                }
                
                if (null != dl.getColor() && dl.getColor().equals("rgba(255,222,0,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_yellow);
                }
                else if (null != dl.getColor() && dl.getColor().equals("rgba(82,209,246,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_blue);
                }
                else if (null != dl.getColor() && dl.getColor().equals("rgba(255,121,249,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_pink);
                }
                else if (null != dl.getColor() && dl.getColor().equals("rgba(199,237,108,0.3)"))
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_green);
                }
                else
                {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_white);
                }
                
                bookDrawLineImg.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        if(PersonalLogic.getInstance().isLogin())
                        {
                            showEditNoteView(dl,false);
                            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.MEMO_COLOR_NOTE, false);
                        }
                        else
                        {
                            showUnLoginToast();
                        }
                    }
                });
                
                mEReaderLayout.addView( bookDrawLineImg, pbm );
                mDrawLineImgViewList.add(bookDrawLineImg);
                
                // Each tag that is placed moves the next one right by 40dp: a 30dp icon plus a
                // 10dp gap.
                leftMargin += (int)(40*mDeviceDensity);                
            }

            Log.d(LOGTAG, "checkDrawlineTag() " + String.valueOf(entry.getKey()) + "," +entry.getValue() + ",x:" + x + ",mDeviceWidth:" + mDeviceWidth + ",CurrentPage:" + eRenderView.getCurrentPage());
        }
        
        // Tags are created and then hidden if the settings popup is open, so they match the state
        // shown by showDrawlineTag/hideDrawlineTag.
        if(popoutSettingView!= null && popoutSettingView.isShowing())
        {
            hideDrawlineTag();
        }

    }
    
    /**
     * This returns the next chapter number, skipping chapters whose nav label marks them as a
     * directory. The result can be totalChapter+1 when no later chapter qualifies, so callers must
     * check the range.
     */
    private int getNextChapterFilterDirectory(int chapter)
    {
        int i = chapter + 1;
        int totoalChapter = eRenderView.getBookTotalChapter();
        if(i <= totoalChapter)
        {
            if(checkChapterIsDirectory(i))
            {
                i =  getNextChapterFilterDirectory(i);
            }
        }
        return i;
    }
    
    /**
     * 檢查章節是否是目錄
     */
    private boolean checkChapterIsDirectory(int chapter)
    {
        if(mEpub == null && mEpub3 == null)
        {
            return false;
        }

        boolean isDirectory = false;
        ArrayList<ChapterItem> list;
        if(mEpub != null)
        {
            list = mEpub.getChapterItems();
        }
        else
        {
            list = mEpub3.getChapterItems();
        }
        for(int i=0;i<list.size();i++)
        {
            if(list.get(i)!=null&&(list.get(i).id).equals(String.valueOf(chapter)))
            {
                if(list.get(i).navLabel.equals("目錄") || list.get(i).navLabel.equals("Index"))
                {
                    isDirectory = true;
                    break;
                }
                break;
            }
        }
        return isDirectory;
    }

    private boolean isRestoringDLing = false;
    private int mRestoringDLCount = 0;
    private int mInsertDLCount = 0;

    private boolean isImportBook;
    
    private int mBookLogShelfType;
    
    private boolean mIsNeverOpen = false;
    private boolean mIsShowEditTips = false;
    private BookInfo mBookInfo;
    protected void checkIsShowEditTips()
    {
        mIsShowEditTips = !mBookInfo.getIsWarning();
    }
    
    protected void updateIsShowEditTips(boolean isShow)
    {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateBookDownloadedIsWarning(userId, bookId, isShow);
    }
    
    private CustomAlertDialogBuilder mEditTipsDialog;
    protected synchronized void showBookInfoEditTips()
    {    	
        // The tip dialog shows at most once. The outer check skips posting, and the inner check
        // guards against a second post queued before the first one ran.
        if ( isImportBook && mIsShowEditTips && mEditTipsDialog == null ) 
        {
            mHandler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    if(mEditTipsDialog == null)
                    {
                        showQuickMenu(true);
                        
                        mEditTipsDialog = new CustomAlertDialogBuilder(EPubReaderActivity.this, R.style.ShelfBookInfoDialog, getString(R.string.book_info_edit_tips_msg), 
                                getString(R.string.book_info_edit_tips_write_later), 
                                getString(R.string.book_info_edit_tips_write_now),
                                new CustomAlertDialogBuilder.CustomAlertDialogListener()
                        {
                            
                            @Override
                            public void onLeftBtnOnClick()
                            {
                                // Either button saves the warning flag, but only when mIsNeverOpen
                                // is false. mIsShowEditTips is cleared after show(), so the tip is
                                // not offered again in this session.
                                if(!mIsNeverOpen)
                                {
                                    updateIsShowEditTips(true);
                                }
                                mEditTipsDialog.dismiss();
                                // "Write later" also closes the quick menu opened above by popping
                                // the back stack and releasing its loader.
                                getSupportFragmentManager().popBackStack();
                                if ( mQuickMenuFragment != null )
                                {
                                	 mQuickMenuFragment.destroyLoader();
                                }
                                
                                mQuickMenuFragment = null;
                            }
                            
                            @Override
                            public void onRightBtnOnClick()
                            {
                                
                                if(!mIsNeverOpen)
                                {
                                    updateIsShowEditTips(true);
                                }
                                mEditTipsDialog.dismiss();
                            }
                        });
                        mEditTipsDialog.setCancelable(false);
                        mEditTipsDialog.show();
                        
                        mIsShowEditTips = false;
                    }
                }
            });
            
            

        }
    }
    
    /**
     * The VIP shelf view applies only to classical documents whose shelf type is 2.
     */
    private boolean getIsVipShelf()
    {
        boolean isVipView = false;
        if(mIsClassicalDocument)
        {
            if(mBookLogShelfType == 2)
               isVipView = true;
        }
        return isVipView;
    }
    
    private String mWorkingDirectory;
    /**
     * The book folder counts as present only when its META-INF subdirectory exists under
     * mWorkingDirectory.
     */
    private boolean checkBookFolderExists()
    {
        File file = new File(mWorkingDirectory + "/META-INF/");
        return file.exists();
    }
    
    private void openBookFolderNotFoundDialog()
    {
        // Error dialogs are posted to mHandler so they open on its thread and not in the caller's
        // stack.
        mHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                String userId = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookNotFoundDialog(EPubReaderActivity.this, userId, bookId, -1, isImportBook, false);
            }
        });

    }
      
    private void openBookErrorMsg()
    {
        mHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                String mUserId = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookErrorDialog(EPubReaderActivity.this, mUserId, bookId, mNowChapter, mFormat, BookLogic.BookErrorType.BookError);
            }
        });
        
    }
    
    private void openBookChapterError()
    {
        mHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                
                String mUserId = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookErrorDialog(EPubReaderActivity.this, mUserId, bookId, mNowChapter, mFormat, BookLogic.BookErrorType.ChapterError);
            }
        });
    }

    public void showUnLoginToast()
    {
        showToastMsg(getString(R.string.slide_menu_plz_login));
    }
    public void showToastMsg(String msg)
    {
        final String temp=msg;
        // The toast is posted through mHandler, so this method can be called from any thread. Any
        // earlier toast is cancelled, so messages replace each other instead of queuing.
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if(mToast != null)
                {
                    mToast.cancel();
                }
                mToast = Toast.makeText(EPubReaderActivity.this, temp,Toast.LENGTH_SHORT);
                mToast.show();
            }
        });

    }
    
    private NewEPubStructure mEpub;
    private EPub3Structure mEpub3;
    
}
