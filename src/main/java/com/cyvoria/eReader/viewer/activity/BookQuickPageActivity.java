/*
 * Shows a jump panel for an open book and hands the reader's choice back to the calling activity
 * through setResult and finish. onCreate reads chapter names and pages, the book path, a page
 * list, a reverse flag and a mode from the intent. It then builds list adapters for contents,
 * bookmarks and comments, highlights and drawings, plus a page-thumbnail grid in the PDF and
 * FAKEPDF modes. The tab buttons swap which adapter the list shows, or switch between grid and
 * list, and the mode picks which adapters apply. A pick ends the activity with a result code
 * naming the kind of jump; a delete removes the record through BookLogic, reloads the list and
 * shows a placeholder text once it is empty.
 */
package com.cyvoria.eReader.viewer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.viewer.adapter.BookQuickPageListAdapter;
import com.cyvoria.eReader.viewer.adapter.FakePDFGridAdapter;
import com.cyvoria.eReader.viewer.adapter.PDFGridAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookQuickPageActivity extends BaseActivity{

    /**
     * Chapter count from the extras, 0 when absent; it is passed with the chapter name and page
     * arrays to the chapter-based list adapters.
     */
    int mTotalChapter; 
    String mChepterName[];
    String[] mChepterPage;
    String mBookID;
    String mUserID;
    /**
     * Book folder from the extras; in PDF mode searchPath scans it for page files, and it is also
     * given to the drawing and PDF mark adapters.
     */
    String mPath;
    ListView mList;
    Button backbtn;
    Button btn1;
    Button btn2;
    Button btn3;
    PDFGridAdapter mDFMenuAdapter;
    GridView mGridView;
    /**
     * Each adapter is built once in onCreate with its own type code, and the tab handlers only
     * swap which one mList shows; PDFMARKAdapter and FAKEPDFMARKAdapter stay null outside their
     * own modes.
     */
    BookQuickPageListAdapter MenuAdapter; 
    BookQuickPageListAdapter EpubMarkAdapter; 
    BookQuickPageListAdapter CMCMarkAdapter; 
    BookQuickPageListAdapter HighLightAdapter;
    BookQuickPageListAdapter DrawingAdapter;
	BookQuickPageListAdapter PDFMARKAdapter;
	BookQuickPageListAdapter FAKEPDFMARKAdapter;
    LinearLayout bookQucikLi;
    TextView pagtText;
    /**
     * Grid entries, filled only in PDF mode (folder scan) and FAKEPDF mode (copy of the page
     * list), otherwise null.
     */
    List<String> mPaths;
    ArrayList<String> mPageList;
    String mMode;
    /**
     * Read from "isReverse" (false when absent) and passed on unchanged to the grid adapter.
     */
    boolean mIsReverse = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        this.setContentView(R.layout.book_quick_jump_page);
        mList = (ListView) findViewById(R.id.quick_page_list);
        mGridView = (GridView) findViewById(R.id.quick_page_pdf_menu_gridview);
        backbtn = (Button) findViewById(R.id.quick_page_back_btn);
        backbtn.setOnClickListener(backClick);
        btn1 = (Button) findViewById(R.id.quick_page_btn1);
        btn2 = (Button) findViewById(R.id.quick_page_btn2);
        btn3 = (Button) findViewById(R.id.quick_page_btn3);
        bookQucikLi = (LinearLayout) findViewById(R.id.book_quick_page_li);
        pagtText = (TextView) findViewById(R.id.quick_page_text);
        //get parameter
        Bundle Bundles = getIntent().getExtras();
        // getExtras returns null when the intent carries no bundle, so callers must always pass
        // one; missing keys fall back to 0, false or null.
        mTotalChapter = Bundles.getInt("totalChapter", 0);
        mChepterName = new String[mTotalChapter];
        mChepterName = Bundles.getStringArray("chepterName");    
        mChepterPage = new String[mTotalChapter];
        mChepterPage = Bundles.getStringArray("chepterPage");    
        mBookID = Bundles.getString("bookID");    
        mPath = Bundles.getString("path");
        mPageList = Bundles.getStringArrayList("pagelist");
        
        mIsReverse = Bundles.getBoolean("isReverse");
        mUserID = SystemManager.getInstance().getCurrentUser();
        // The mode is compared with equals throughout, so it must be present; "comic", "PDF" and
        // "FAKEPDF" are matched, and any other value takes the last branch and later uses
        // EpubMarkAdapter.
        mMode = Bundles.getString("mode");
        
        //init menu
        if(mMode.equals("comic")){
        	btn1.setText("目錄");
            btn2.setText("書籤註解");      
            btn3.setVisibility(android.view.View.GONE);
            bookQucikLi.setWeightSum(2);
        }
        else if(mMode.equals("PDF")){
            mGridView.setVisibility(android.view.View.VISIBLE);
        	// searchPath needs mPath to be an existing directory whose page files are named with a
        	// three-digit prefix.
        	mPaths = searchPath(mPath);            
            btn1.setText("目錄");
            btn2.setText("書籤註解");      
            btn3.setVisibility(android.view.View.GONE);
            bookQucikLi.setWeightSum(2);  
        } else if (mMode.equals("FAKEPDF")) {
        	mGridView.setVisibility(android.view.View.VISIBLE);
        	mPaths = searchFakePDFPath(mPageList);            
            btn1.setText("目錄");
            btn2.setText("書籤註解");      
            btn3.setVisibility(android.view.View.GONE);
            bookQucikLi.setWeightSum(2);  
		}
        else{
            btn1.setText("目錄");
            btn2.setText("書籤註解");
            btn3.setVisibility(android.view.View.GONE);
            bookQucikLi.setWeightSum(2);
        }
        
        btn1.setOnClickListener(btn1Click);
        btn2.setOnClickListener(btn2Click);
        btn3.setOnClickListener(btn3Click);   
        
               
        MenuAdapter = new BookQuickPageListAdapter(this, 0, mTotalChapter,mChepterName,
        		mChepterPage, mBookID,
        		new QuickPageListListener() {

					@Override
					public void OnListClick(int chapter, int page, float percent) {
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt("pos", chapter);
						b.putInt("chapter",	chapter);
						b.putInt("page", page);
						i.putExtras(b);
						// A contents pick returns RESULT_CANCELED, the same code as the back
						// button; the caller can tell them apart because this one carries extras,
						// with the chapter under both "pos" and "chapter".
						setResult(RESULT_CANCELED, i);
						finish();
					}

					@Override
					public void OnDeleteClick(String chapter, String page,
							deleteType type) {
						
					}

					@Override
					public void OnDeleteByPercentClick(String chapter,
							String percent, deleteType type) {
						
					}				
				});
        EpubMarkAdapter = new BookQuickPageListAdapter(this, 5, mTotalChapter,mChepterName,null, mBookID, 
        		new QuickPageListListener() {					
					@Override
					public void OnListClick(int chapter, int page, float percent) {
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt("chapter",	chapter);
						b.putInt("page", page);
						b.putFloat("percent", percent);
						i.putExtras(b);
						// EPUB-mode bookmark picks return code 2 with chapter, page and the
						// reading percent.
						setResult(2, i);
						finish();
					}

					@Override
					public void OnDeleteClick(String chapter, String page,
							deleteType type) {
						// Only DeleteBookMark and DeleteComment reach BookLogic; any other type
						// just reloads the list.
						String userId = SystemManager.getInstance().getCurrentUser();
						if(type == deleteType.DeleteBookMark)
						{
							BookLogic.getInstance().deleteBookmark(userId, mBookID, chapter, page);
						}
						else if(type == deleteType.DeleteComment)
						{
							BookLogic.getInstance().deleteComment(userId, mBookID, chapter, page);
						}
						// The list is reloaded after each delete, and the placeholder appears once
						// it is empty; it stays until a tab handler hides it.
						EpubMarkAdapter.refreshList();
						if(EpubMarkAdapter.getListSize()==0){
							pagtText.setVisibility(View.VISIBLE);
							pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
						}							
					}

					@Override
					public void OnDeleteByPercentClick(String chapter,
							String percent, deleteType type) {
						// Variant keyed by chapter and reading percent instead of page.
						String userId = SystemManager.getInstance().getCurrentUser();
						if(type == deleteType.DeleteBookMark)
						{
							BookLogic.getInstance().deleteBookmarkByPercent(userId, mBookID, chapter, percent);
						}
						else if(type == deleteType.DeleteComment)
						{
							BookLogic.getInstance().deleteCommentByPercent(userId, mBookID, chapter, percent);
						}
						EpubMarkAdapter.refreshList();
						if(EpubMarkAdapter.getListSize()==0){
							pagtText.setVisibility(View.VISIBLE);
							pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
						}
						
					}
				});
        CMCMarkAdapter = new BookQuickPageListAdapter(this, 1, mTotalChapter,mChepterName,null, mBookID, 
        		new QuickPageListListener() {					
					@Override
					public void OnListClick(int chapter, int page, float percent) {						
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putInt("chapter",	chapter);
							b.putInt("page", page);
							i.putExtras(b);
							// Comic marks also use code 2 but send no percent, so the caller finds
							// no "percent" key.
							setResult(2, i);
							finish();
					}

					@Override
					public void OnDeleteClick(String chapter, String page,
							deleteType type) {
						String userId = SystemManager.getInstance().getCurrentUser();
						if(type == deleteType.DeleteBookMark)
						{
							BookLogic.getInstance().deleteBookmark(userId, mBookID, chapter, page);
						}
						else if(type == deleteType.DeleteComment)
						{
							BookLogic.getInstance().deleteComment(userId, mBookID, chapter, page);
						}
						CMCMarkAdapter.refreshList();
						if(CMCMarkAdapter.getListSize()==0){
							pagtText.setVisibility(View.VISIBLE);
							pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
						}							
						
					}

					@Override
					public void OnDeleteByPercentClick(String chapter,
							String percent, deleteType type) {
							
					}
				});
        HighLightAdapter = new BookQuickPageListAdapter(this, 2, mTotalChapter,mChepterName,null, mBookID,
        		new QuickPageListListener() {					
					@Override
					public void OnListClick(int chapter, int page, float percent) {
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt("chapter",	chapter);
						b.putInt("page", page);
						i.putExtras(b);
						// Highlight picks use code 4.
						setResult(4, i);
						finish();
					}

					@Override
					public void OnDeleteClick(String chapter, String page,
							deleteType type) {						
						// No BookLogic call is made here; the callback only reloads the highlight
						// list and shows the no-highlight text when it is empty.
						HighLightAdapter.refreshList();
						if(HighLightAdapter.getListSize()==0){
							pagtText.setVisibility(View.VISIBLE);
							pagtText.setText(getResources().getString(R.string.quick_page_no_highlight));
						}
						
					}

					@Override
					public void OnDeleteByPercentClick(String chapter,
							String percent, deleteType type) {
						
					}
				});
        DrawingAdapter = new BookQuickPageListAdapter(this, 3, mPath, mBookID, 
        		new QuickPageListListener() {					
					@Override
					public void OnListClick(int chapter, int page, float percent) {
						Intent i = new Intent();
						Bundle b = new Bundle();
						// Drawing picks send the page as "pos" with code 3, the same key and code
						// as grid picks, so the caller handles both alike.
						b.putInt("pos",	page);
						i.putExtras(b);
						setResult(3, i);
						finish();
					}

					@Override
					public void OnDeleteClick(String chapter, String page,
							deleteType type) {
						// The stored record goes first, then the page's PNG under the user's and
						// book's drawing folder; a missing file is skipped and the delete result
						// is not checked.
						BookLogic.getInstance().deleteBookPaintByPage(mUserID, mBookID, page);
						
						String path = "/sdcard/.hamibook/drawing/"+mUserID+"/"+mBookID+"/"+page+".png";
						 File aux= new File(path);
					        if (aux.exists()) {
					            aux.delete();
					        }	
					        
						DrawingAdapter.refreshList();
						if(DrawingAdapter.getListSize()==0){
							pagtText.setVisibility(View.VISIBLE);
							pagtText.setText(getResources().getString(R.string.quick_page_no_drawing));
						}
						
					}

					@Override
					public void OnDeleteByPercentClick(String chapter,
							String percent, deleteType type) {
												
					}
				});
        // The grid adapter is made only when entries were found; otherwise mDFMenuAdapter stays
        // null and the grid receives a null adapter below, showing nothing.
        if(mPaths != null && mPaths.size() > 0){
        	if(mMode.equals("PDF")){
        		mDFMenuAdapter = new PDFGridAdapter(this, mPaths,new PDFMenuListener() {
        			@Override
        			public void onClick(int pos) {
        				Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt("pos", pos);
						i.putExtras(b);
						setResult(3, i);
						finish();
        			}
        		},mIsReverse);
        	}
        	else if(mMode.equals("FAKEPDF")){
        		// FakePDFGridAdapter is stored in the PDFGridAdapter field, so it is that type;
        		// both report the chosen grid position.
        		mDFMenuAdapter = new FakePDFGridAdapter(this, mPaths,new PDFMenuListener() {
        			@Override
        			public void onClick(int pos) {
        				Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt("pos", pos);
						i.putExtras(b);
						setResult(3, i);
						finish();
        			}
        		},mIsReverse);
        	}
        }
       
        if(mMode.equals("PDF")){
        
        // Built only in PDF mode; btn2Click reads it only in that mode, so the null field is never
        // touched elsewhere.
        PDFMARKAdapter = new BookQuickPageListAdapter(this, 4, mPath, mBookID, new QuickPageListListener() {
							
							@Override
							public void OnListClick(int chapter, int page, float percent) {
								Intent i = new Intent();
								Bundle b = new Bundle();
								b.putInt("pos", page);
								i.putExtras(b);
								setResult(3, i);
								finish();
							}

							@Override
							public void OnDeleteClick(String chapter, String page, deleteType type) 
							{
								String userId = SystemManager.getInstance().getCurrentUser();
								if(type == deleteType.DeleteBookMark)
								{
									// The page string goes into both the chapter and the page
									// argument; the chapter string from the adapter is not used.
									BookLogic.getInstance().deleteBookmark(userId, mBookID, page, page);
								}
								else if(type == deleteType.DeleteComment)
								{
									BookLogic.getInstance().deleteComment(userId, mBookID, page, page);
								}
								PDFMARKAdapter.refreshList();
								if(PDFMARKAdapter.getListSize()==0){
									pagtText.setVisibility(View.VISIBLE);
									pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
								}								
							}

							@Override
							public void OnDeleteByPercentClick(String chapter,
									String percent, deleteType type) {
								
							}
						});
        }
        
        
        if(mMode.equals("FAKEPDF")){
            
        	// Same pattern as the PDF marks, with type code 6, for the page-list mode.
        	FAKEPDFMARKAdapter = new BookQuickPageListAdapter(this, 6, mPath, mBookID, new QuickPageListListener() {
	    						
    							@Override
    							public void OnListClick(int chapter, int page, float percent) {
    								Intent i = new Intent();
    								Bundle b = new Bundle();
    								b.putInt("pos", page);
    								i.putExtras(b);
    								setResult(3, i);
    								finish();
    							}
    
    							@Override
    							public void OnDeleteClick(String chapter, String page, deleteType type) 
    							{
    								String userId = SystemManager.getInstance().getCurrentUser();
    								if(type == deleteType.DeleteBookMark)
    								{
    									BookLogic.getInstance().deleteBookmark(userId, mBookID, page, page);
    								}
    								else if(type == deleteType.DeleteComment)
    								{
    									BookLogic.getInstance().deleteComment(userId, mBookID, page, page);
    								}
    								FAKEPDFMARKAdapter.refreshList();
    								if(FAKEPDFMARKAdapter.getListSize()==0){
    									pagtText.setVisibility(View.VISIBLE);
    									pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
    								}								
    							}
    
    							@Override
    							public void OnDeleteByPercentClick(String chapter,
    									String percent, deleteType type) {
    								
    							}
    						});
        }
        
        // The opening tab is the grid in the PDF modes and the contents list otherwise.
        if(mMode.equals("PDF") || mMode.equals("FAKEPDF")){
            mGridView.setAdapter(mDFMenuAdapter);
        }else
            mList.setAdapter(MenuAdapter);
        
        // Tab styling: the selected button gets a light background and dark text, the others grey;
        // each click handler repeats this for its own button.
        btn1.setBackgroundColor(Color.parseColor("#f7f7f7"));
        btn1.setTextColor(Color.parseColor("#414040"));
        btn2.setBackgroundColor(Color.parseColor("#dcdcdc"));  
        btn2.setTextColor(Color.parseColor("#727272"));
        btn3.setBackgroundColor(Color.parseColor("#dcdcdc"));  
        btn3.setTextColor(Color.parseColor("#727272"));
    }
    
    /**
     * Finishing without setResult gives the caller RESULT_CANCELED with null data.
     */
    public View.OnClickListener backClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    
    public View.OnClickListener btn1Click = new View.OnClickListener() {
        public void onClick(View v) {
        	// In the PDF modes the list may have been made visible by another tab, so visibility
        	// is switched back to the grid; elsewhere the list stays visible and only its adapter
        	// is swapped.
        	if(mMode.equals("PDF")|| mMode.equals("FAKEPDF")){
        		mGridView.setVisibility(android.view.View.VISIBLE);
        		mList.setVisibility(android.view.View.GONE);
        	}
        	else{
        		mList.setAdapter(MenuAdapter);
        	}
        	// Neither the contents list nor the grid uses the placeholder, so it is hidden here.
        	pagtText.setVisibility(View.GONE);
            btn1.setBackgroundColor(Color.parseColor("#f7f7f7"));
            btn1.setTextColor(Color.parseColor("#414040"));
            btn2.setBackgroundColor(Color.parseColor("#dcdcdc"));  
            btn2.setTextColor(Color.parseColor("#727272"));
            btn3.setBackgroundColor(Color.parseColor("#dcdcdc"));  
            btn3.setTextColor(Color.parseColor("#727272"));
        }
    };
        
    public View.OnClickListener btn2Click = new View.OnClickListener() {
        public void onClick(View v) {
        	// The placeholder is cleared first and shown again below only if the chosen adapter is
        	// empty.
        	pagtText.setVisibility(View.GONE);
        	if(mMode.equals("PDF")){
        		mList.setVisibility(android.view.View.VISIBLE);
        		mGridView.setVisibility(android.view.View.GONE);
        		mList.setAdapter(PDFMARKAdapter);
                if(PDFMARKAdapter.getListSize()==0){
                	pagtText.setVisibility(View.VISIBLE);
                	pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
                }
        	}else if(mMode.equals("FAKEPDF")){
        		mList.setVisibility(android.view.View.VISIBLE);
        		mGridView.setVisibility(android.view.View.GONE);

        		mList.setAdapter(FAKEPDFMARKAdapter);
                if(FAKEPDFMARKAdapter.getListSize()==0){
                	pagtText.setVisibility(View.VISIBLE);
                	pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
                }
        	}
        	else{
	        	// Comic mode lists the comic marks; every other non-PDF mode lists the EPUB marks.
	        	if(mMode.equals("comic")){
	        		mList.setAdapter(CMCMarkAdapter);
	        		if(CMCMarkAdapter.getListSize()==0){
	                	pagtText.setVisibility(View.VISIBLE);
	                	pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
	                }
	        	}
	        	else{
	        		mList.setAdapter(EpubMarkAdapter);  
	        		if(EpubMarkAdapter.getListSize()==0){
						pagtText.setVisibility(View.VISIBLE);
						pagtText.setText(getResources().getString(R.string.quick_page_no_bookmark));
	        		}
	        	}
        	}
            btn2.setBackgroundColor(Color.parseColor("#f7f7f7"));  
            btn2.setTextColor(Color.parseColor("#414040"));
            btn1.setBackgroundColor(Color.parseColor("#dcdcdc"));
            btn1.setTextColor(Color.parseColor("#727272"));
            btn3.setBackgroundColor(Color.parseColor("#dcdcdc"));
            btn3.setTextColor(Color.parseColor("#727272"));
            
        }
    };
    
    
    public View.OnClickListener btn3Click = new View.OnClickListener() {
        public void onClick(View v) {
        	// Drawings in the PDF modes, highlights otherwise, with the same hide-then-show
        	// placeholder steps as btn2Click.
        	pagtText.setVisibility(View.GONE);
        	if(mMode.equals("PDF") || mMode.equals("FAKEPDF")){
        		mGridView.setVisibility(android.view.View.GONE);
        		mList.setVisibility(android.view.View.VISIBLE);
        		mList.setAdapter(DrawingAdapter);
        		if(DrawingAdapter.getListSize()==0){
					pagtText.setVisibility(View.VISIBLE);
					pagtText.setText(getResources().getString(R.string.quick_page_no_drawing));
        		}
        	}
        	else{
        		
        		mList.setAdapter(HighLightAdapter);  
        		if(HighLightAdapter.getListSize()==0){
					pagtText.setVisibility(View.VISIBLE);
					pagtText.setText(getResources().getString(R.string.quick_page_no_highlight));
        		}
        	}
            btn3.setBackgroundColor(Color.parseColor("#f7f7f7"));  
            btn3.setTextColor(Color.parseColor("#414040"));
            btn1.setBackgroundColor(Color.parseColor("#dcdcdc"));  
            btn1.setTextColor(Color.parseColor("#727272"));
            btn2.setBackgroundColor(Color.parseColor("#dcdcdc"));
            btn2.setTextColor(Color.parseColor("#727272"));
            
        }
    };
    
    
    /**
     * Collects entries whose names end in "m" as full paths and orders them by the three-digit
     * number that starts each name.
     */
    List<String> searchPath(String path) {
        List<String> ret = new ArrayList<String>(); 
        FilenameFilter filter = new FilenameFilter(){ 
            @Override
            public boolean accept(File dir, String name){
                return (name.endsWith("m"));
            } 
        }; 
        File f = new File(path); 
        // File.list returns null when the path is not a readable directory, so the loop would
        // throw there.
        for (String s : f.list(filter)) { 
            StringBuilder buff = new StringBuilder(path);
            buff.append("/");
            buff.append(s);
            ret.add(buff.toString());
        } 
        // 把照片依照順序作排列
        Collections.sort(ret, new Comparator<String>() {
            @Override
            public
            int compare(String object1, String object2) {
                // Example: path "/b" (length 2) gives iPathLength 3, and "/b/012m".substring(3, 6)
                // is "012", which parses to 12; every name must start with three digits or
                // parseInt or substring throws.
                final int iPathLength = path.length() + 1;
                return Integer.parseInt(object1.substring(iPathLength,iPathLength+3)) < Integer.parseInt(object2.substring(iPathLength,iPathLength+3)) ? -1 : 1;
            }
        });

        return ret;
    }

    /**
     * Returns a new list with the same entries in the same order; pageList must be non-null.
     */
    List<String> searchFakePDFPath(List<String> pageList) {
        List<String> ret = new ArrayList<String>(); 

        for (int i = 0; i < pageList.size(); i++ ) { 
        	ret.add(pageList.get(i));
        } 

        return ret;
    }
    
    
    /**
     * Builds, for each stored bookmark of the current user and book, a path in the form searchPath
     * produces, zero-padding the page to three digits: pageno "7" gives path + "/007m"; a
     * non-numeric pageno throws.
     */
    List<String> searchBookmarkPath(String path)
    {
    	List<String> ret = new ArrayList<String>(); 
    	String userId = SystemManager.getInstance().getCurrentUser();
    	List<Bookmark> bookmarks = BookLogic.getInstance().getBookmarksByBookID(userId, mBookID);
    	for(Bookmark b : bookmarks)
    	{
    		StringBuilder s = new StringBuilder(String.format(path+"/%03dm", Integer.parseInt(b.pageno)));    		
    		ret.add(s.toString());
    	}
    	return ret;
    }
    
    /**
     * Same construction as searchBookmarkPath, from the stored comments.
     */
    List<String> searchCommentPath(String path){
    	List<String> ret = new ArrayList<String>(); 
    	String userId = SystemManager.getInstance().getCurrentUser();
    	List<Comment> comments = BookLogic.getInstance().getCommentsByBookID(userId, mBookID);
    	for(Comment c : comments)
    	{
    		
    		StringBuilder s = new StringBuilder(String.format(path+"/%03dm", Integer.parseInt(c.pageno)));
    		ret.add(s.toString());
    	}
    	return ret;
    }
    
    /**
     * Callbacks each list adapter is given; picks report ints and a percent, and deletes report
     * string keys plus the kind of entry.
     */
    public interface QuickPageListListener{
		void OnListClick(int chapter, int page, float percent);
		void OnDeleteClick(String chapter, String page, deleteType type);
		void OnDeleteByPercentClick(String chapter, String percent, deleteType type);
	}
    
    /**
     * Only DeleteBookMark and DeleteComment are tested in this class; the other values lead to no
     * store call.
     */
    public enum deleteType{
    	DeleteBookMark,
    	DeleteComment,
    	DeleteDrawing,
    	DeleteHighLight,
    	DeleteUnKnow,
    }
    
    /**
     * Grid pick callback; the position is returned as "pos" with code 3.
     */
    public interface PDFMenuListener{
    	void onClick(int pos);
    }

}
