/*
 * Shows an image note (cut, memo or paint) full screen with its note text, date and book name, and
 * passes back, delete, edit and open-book taps to an ICommentPopEvent listener. The three-argument
 * constructor calls setView, which inflates the layout, builds the image path from the note type,
 * loads it through SyncNotesPicasso and wires every listener. Zoom and tap callbacks from
 * imageNoteGestureFilter hide or show the header and note panel. On the note panel, an upward
 * fling grows it with OpenAnimation, and a quick downward fling at the top of its content shrinks
 * it back. The flags scrollViewClick and scrollViewOpen are shared by the touch listener,
 * scrollDetector, HideNoteView and the open and close animations.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

import java.io.File;
import java.lang.ref.SoftReference;

public class imageNoteZoomInView extends LinearLayout implements View.OnClickListener{
	private Context mContext;
	private RelativeLayout rootLayout;
	private RelativeLayout headerLayout;
	private ShowEditNoteView.ICommentPopEvent mListener;
	private ImageView zoominV,hideV;
	private ScrollView noteScrollView;
	private TextView mNoteTime,mNoteConten,mNoteBookName;
	private Button backBtn;
	private Button btnNote;
	Button btnDelete;
	Button btnOpenBook;
	/**
	 * False while the header and note panel are visible; each flagged single tap flips it after
	 * hiding or showing them.
	 */
	boolean onSingleTaphideToolBar = false;
	private String imgSrc;
	private Bitmap zooIn_bmp;
	private LinearLayout noteScrollViewLayout; 
	private int screenWidth; 
	private int screenHeight; 
	/**
	 * Held in dp, not pixels, and later passed back through convertDpToPixel. For example,
	 * heightPixels 1920 at density 3 gives 640 dp on a phone and 512 dp on a pad, which uses 80%
	 * of the height.
	 */
	int DeviceHeight;
	String mSaveNote;
	/**
	 * True while the panel is at its collapsed or partial height, so the touch listener swallows
	 * every touch and the ScrollView cannot scroll. Only openScrollView sets it false, and only
	 * when the panel is stretched to full height. HideNoteView and a closing fling set it true
	 * again.
	 */
	private boolean scrollViewClick = true;
	/**
	 * Set by an opening fling and cleared by a closing one, so repeated upward flings do not
	 * restart the open animation.
	 */
	private boolean scrollViewOpen = false;	
	int ScrollViewMarginTop = 400;
	private EditNoteView mEditNoteView;
	

	
	public imageNoteZoomInView(Context context) {
		super(context);
		mContext = context;
	}
	
	public imageNoteZoomInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Only this constructor inflates the layout. With the other two, the widget fields stay null
	 * until setView(notes, listener) is called.
	 */
	public imageNoteZoomInView(Context context, MyDocumentData notes, ShowEditNoteView.ICommentPopEvent listener) {
		super(context);
		mContext = context;
		setView(notes,listener);
	}

	public void init() {
	}
	 
	@Override
	public void onClick(View v) {
		// Only the back button acts here. It requests garbage collection before handing control to
		// the listener.
		switch (v.getId()) {
		case R.id.btGoBack:			
			System.gc();
			if(mListener != null)
				mListener.onGoBackBtn();	
			break;			
		case R.id.btGoNote:			
			break;
		case R.id.zoomin_note_scrollview_layout:
			break;			
		}		
	}
	
	/**
	 * Must run before any other method that touches the widgets, because it inflates the layout
	 * and assigns every widget field.
	 */
	public void setView(MyDocumentData notes, ShowEditNoteView.ICommentPopEvent listener) {
		LayoutInflater.from(getContext()).inflate(R.layout.image_note_zoomin_view, this);
		mListener = listener;
		rootLayout = (RelativeLayout)findViewById(R.id.zoomin_view_layout); 
		headerLayout = (RelativeLayout)findViewById(R.id.header_layout);
		
		zoominV = (ImageView) findViewById(R.id.zoomin_image);
		hideV = (ImageView) findViewById(R.id.hide_image);
		backBtn = (Button) findViewById(R.id.btGoBack);
		noteScrollView = (ScrollView) findViewById(R.id.zoomin_note_scrollview);
		noteScrollViewLayout = (LinearLayout) findViewById(R.id.zoomin_note_scrollview_layout);
		btnNote = (Button) findViewById(R.id.btGoNote);		
		
		mNoteTime = (TextView) findViewById(R.id.zoomin_note_time);
		mNoteConten = (TextView) findViewById(R.id.zoomin_note_text) ;
		mNoteBookName = (TextView) findViewById(R.id.zoomin_note_bookname);
		mEditNoteView = (EditNoteView)findViewById(R.id.mydoc_editnote_view);
		btnDelete = (Button)findViewById(R.id.image_note_delete_btn);
		btnOpenBook = (Button)findViewById(R.id.image_openbook_btn);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight= dm.heightPixels;			
		
		if(SystemManager.getInstance().isPad())
			DeviceHeight = (int) (dm.heightPixels *0.8 / dm.density);
		else
			DeviceHeight = (int) (dm.heightPixels / dm.density);
		
		Log.d("MyDoc", "dm.density: "+dm.density);
		
		// For any other type, imgSrc stays null, and refresh then does nothing.
		if(notes.getType().equals("Cut")){
			imgSrc =  BookManager.getInstance().getPersonalBookCutDir()+ notes.getFilename();
		}else if(notes.getType().equals("Memo")){
			imgSrc =  BookManager.getInstance().getPersonalBookMemoDir()+ notes.getFilename();
					
		}else if(notes.getType().equals("Paint")){
			imgSrc =  BookManager.getInstance().getPersonalBookPaintDir()+ notes.getFilename();			
		}
		
		mSaveNote = notes.getNote();
		mNoteConten.setText(notes.getNote());
		mNoteBookName.setText(notes.getBookname());
		try {
			// The stored time is parsed as seconds and multiplied by 1000 for milliseconds, so
			// "1700000000" becomes 1700000000000. Text that is not numeric throws
			// NumberFormatException and leaves the date blank.
			String mtime = StringUtil.getStrTime(Long.valueOf(notes.getLastModifiedTime())*1000, "yyyy/MM/dd");
			mNoteTime.setText(mtime);
		} catch (NumberFormatException e) {	
			mNoteTime.setText("");
		}		
		Log.d("MyDoc", "noteScrollView Height: "+ noteScrollView.getMeasuredHeight());
		
		String string = "file://" + imgSrc;
		zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
		SyncNotesPicasso.getInstance().loadFile(string, zoominV,true);			
		
		this.setBackgroundColor(Color.BLACK);
		imageNoteGestureFilter imageNoteGesture = new imageNoteGestureFilter(zoominV, new imageNoteGestureFilter.imageZoomInListener() {
			
			@Override
			public void onZooming() {
				HideNoteView();
				hideV.setVisibility(View.GONE);
			}
			
			@Override
			public void onSingleTap(boolean flag) {						
				// Taps arriving with flag false are ignored, and the toggle state is not changed.
				if(flag){
					if(!onSingleTaphideToolBar){										
						HideNoteView();
						hideV.setVisibility(View.GONE);	
					}else{										
						ShowNoteView();
					}
					onSingleTaphideToolBar = !onSingleTaphideToolBar;
				}
			}					
			
			@Override
			public void onOriginalSize() {
				ShowNoteView();
			}

			@Override
			public void onMaxSize() {
				HideNoteView();
				hideV.setVisibility(View.GONE);
			}

		});
		
		btnDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.onDeleteBtn();
					
			}
		});
		
		btnNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pads edit inside the embedded EditNoteView, seeded with mSaveNote so text saved
				// earlier reappears. Phones leave editing to the listener.
				boolean isPad = SystemManager.getInstance().isPad();
				if(isPad){
					mEditNoteView.refresh(mSaveNote);
					mEditNoteView.setVisibility(View.VISIBLE);				
				}else{
					if(mListener != null){
						mListener.openEditNoteView();
					}
				}				
			}
		});
		
		btnOpenBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				mListener.openBookOrInfo();
			}
		});
		
		// On save, the listener is told first, then the local copy and the displayed text are
		// updated and the editor is hidden.
		mEditNoteView.setView(notes.getNote(), new EditNoteView.EditNoteEvent() {
			@Override
			public void onSavebtn(String noteText) {
				if(mListener != null)
					mListener.onSavebtn(noteText);
				mSaveNote = noteText;
				mNoteConten.setText(noteText);
				mEditNoteView.setVisibility(View.GONE);				
			}

			@Override
			public void onGoBackBtn() {
				mEditNoteView.setVisibility(View.GONE);
			}
		});
		
		zoominV.setOnTouchListener(imageNoteGesture);
		backBtn.setOnClickListener(this);
		zoominV.setOnClickListener(this);
		noteScrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event reaches scrollDetector before the collapse check, so flings are
				// still detected while touches are being swallowed.
				boolean consume = scrollDetector.onTouchEvent(event);
				// while the note panel is collapsed, swallow touches so it doesn't scroll
				if(scrollViewClick)
					return true;
				return consume;
			}
		});
	}
	
	/**
	 * Puts the placeholder back first, then decodes the file scaled to the screen size. If the
	 * file is missing, the placeholder stays. Decode exceptions are printed and leave the
	 * placeholder.
	 */
	public void refresh(){		
		if(imgSrc != null && zoominV != null){		
			zoominV.setImageBitmap(null);
			zoominV.setImageResource(R.drawable.cover_white_bg);
			try {
				File bitFile = new File(imgSrc);
				if(bitFile.exists()){
		            zooIn_bmp = BitmapUtil.decodeFile(screenWidth, screenHeight, imgSrc);
		            SoftReference<Bitmap> s =new SoftReference<Bitmap>(zooIn_bmp);						
					zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
					zoominV.setImageBitmap(s.get());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Updates only the note text and date; the image and book name stay as they are. It needs the
	 * widgets from a prior full setView.
	 */
	public void setView(MyDocumentData notes){
		mNoteConten.setText(notes.getNote());
		try {
			String mtime = StringUtil.getStrTime(Long.valueOf(notes.getLastModifiedTime())*1000, "yyyy/MM/dd");
			mNoteTime.setText(mtime);
		} catch (NumberFormatException e) {
			mNoteTime.setText("");
		}
	}
	
	/**
	 * The bitmap is kept in zooIn_bmp, so a later clearBitmap or destory recycles it.
	 */
	public void setBitmap(Bitmap bitmap){
		zooIn_bmp = bitmap;
		zoominV.setScaleType(ImageView.ScaleType.FIT_CENTER);
		zoominV.setImageBitmap(zooIn_bmp);
	}
	
	public void clearBitmap(){
		zoominV.setImageBitmap(null);
		// The isRecycled check keeps a second call from recycling the same bitmap twice. The field
		// is not cleared here, so this check is what guards it.
		if(zooIn_bmp != null && !zooIn_bmp.isRecycled())
			zooIn_bmp.recycle();
		if(mListener != null)
			mListener.onGoBackBtn();
	}
	
	/**
	 * Same release as clearBitmap, but it does not notify the listener and it drops the reference.
	 */
	public void destory(){
		zoominV.setImageBitmap(null);
		if(zooIn_bmp != null && !zooIn_bmp.isRecycled())
			zooIn_bmp.recycle();
		zooIn_bmp = null;
	}
		

	
	GestureDetector scrollDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		
		@Override
		public void onShowPress(MotionEvent e) {}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// While the panel is collapsed, scroll gestures are reported as handled.
			if(scrollViewClick)
				return true;
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float diffY = e2.getY() - e1.getY();
			long diffTime = e2.getEventTime() - e1.getEventTime();
			Log.d("scrollDetector", scrollViewClick + ", onFling e1:" + e1.getEventTime()+",e2:"+e2.getEventTime()
					+",diffTime:"+diffTime + ",getScrollY:" + noteScrollView.getScrollY()
					+ ",scrollViewOpen:" + scrollViewOpen);
			// A negative diffY means the finger moved up. Closing needs a downward fling under 200
			// ms, an open panel and content scrolled to the top, so a fling that is only scrolling
			// the text does not collapse the panel.
			if(diffY < 0 && !scrollViewOpen){
				openScrollView();	
				scrollViewOpen = true;
			}else if(diffY > 0 && diffTime < 200 && scrollViewOpen  && noteScrollView.getScrollY() == 0){
				closeScrollView();
				scrollViewClick = true;
				scrollViewOpen = false;
			}

			
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	});
	
    public void openScrollView() {
		// Measures with unspecified width and height before the target height is computed.
		mNoteConten.measure(0, 0);
		// The target is the text height plus 130 px, at least 150 dp. At 480 dpi, text of 200 px
		// gives 330, which is raised to 450. If the target leaves under 50 dp of DeviceHeight, the
		// cap is DeviceHeight minus 50 dp on pads or 75 dp on phones. With DeviceHeight 640 and
		// text of 1800 px, a phone gets convertDpToPixel(565) = 1695.
		int mheight = mNoteConten.getMeasuredHeight()+130;
		int height = mheight >= convertDpToPixel(150) ? mheight : convertDpToPixel(150);
		if(convertDpToPixel(DeviceHeight) - mheight < convertDpToPixel(50)){
			if(SystemManager.getInstance().isPad())
			{
				height = convertDpToPixel(DeviceHeight-50);
			}
			else
			{
				height = convertDpToPixel(DeviceHeight-75);
			}
		}
		
        Log.d("MyDoc", "onAnimationEnd...mheight: " + mheight+",height:"+height+","+mNoteConten.getMeasuredHeight());
		// Always grows from 150 dp, the collapsed height HideNoteView sets.
		OpenAnimation anim = new OpenAnimation(noteScrollView, convertDpToPixel(150), height);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// note text nearly fills the screen: let the panel take the full height below the header
				if(convertDpToPixel(DeviceHeight) - mheight < convertDpToPixel(50)){
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					layoutParams.setMargins(0, convertDpToPixel(49), 0, 0);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					noteScrollView.setLayoutParams(layoutParams);
					// Once the panel fills the space below the header, touches are released so its
					// content can scroll.
					scrollViewClick = false;
				}
			}
		});
		noteScrollView.startAnimation(anim);
    }
    
    public void closeScrollView(){
    	
    	// Recomputes the open height with the same 150 dp floor, capped at DeviceHeight minus 50
    	// dp, and animates back to 150 dp.
    	int height = mNoteConten.getMeasuredHeight() + 130; 
    	if(height < convertDpToPixel(150)){
    		height = convertDpToPixel(150);
		}
		if(convertDpToPixel(DeviceHeight) - height < convertDpToPixel(50))
			height = convertDpToPixel(DeviceHeight) - convertDpToPixel(50);
		OpenAnimation anim = new OpenAnimation(noteScrollView, height, convertDpToPixel(150));
		anim.setDuration(500);
		noteScrollView.startAnimation(anim);
    }
    
    
    public int  convertDpToPixel(float dp){
    	DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
    	// Uses 160 dpi as the baseline, so at 480 dpi 150 dp becomes 450 px. The cast to int
    	// truncates.
    	float px = dp * (metrics.densityDpi / 160f);
    	return (int) px;    	
    }
    
    
    // Animates the view's layout height from startHeight to endHeight
    private class OpenAnimation extends Animation {
        
        private int startHeight;
        private int endHeight;
        private View animatedView;
        
        public OpenAnimation(View v, int startH, int endH) {
            startHeight = startH;
            endHeight = endH;
            animatedView = v;
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if(interpolatedTime <= 1.0f) {
                // Linear step from start to end. From 450 to 1695 at t = 0.5, the height is 450 -
                // (int)(-622.5) = 1072.
                int newHeight = startHeight - (int) ((startHeight - endHeight) * interpolatedTime);
                // Writes into the view's existing layout params, so the view must already have
                // them.
                animatedView.getLayoutParams().height = newHeight;
                animatedView.requestLayout();
            }           
        }
        
    }
    
    public void ShowNoteView(){
		long duration = 200;		
		// One animation object is shared by both views, so they fade in together over 200 ms.
		Animation show_anim = new AlphaAnimation(0.0f, 1.0f);
		show_anim.setDuration(duration);		
		// isShown is also false when an ancestor is hidden, in which case the view is still set
		// visible.
		if(noteScrollView.isShown()==false){
			noteScrollView.setAnimation(show_anim);
			noteScrollView.setVisibility(View.VISIBLE);
		}
		if(headerLayout.isShown()==false){
			headerLayout.setAnimation(show_anim);
			headerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void HideNoteView(){
		long duration = 200;		
		Animation hide_anim = new AlphaAnimation(1.0f, 0.0f);
		hide_anim.setDuration(duration);	
		
		if(noteScrollView.isShown()==true){
			noteScrollView.setAnimation(hide_anim);
			noteScrollView.setVisibility(View.GONE);
		}
		if(headerLayout.isShown()==true){
			headerLayout.setAnimation(hide_anim);
			headerLayout.setVisibility(View.GONE);
		}
		// Resets the panel to 150 dp anchored at the bottom and sets scrollViewClick back to true,
		// so a later ShowNoteView starts collapsed.
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, convertDpToPixel(150));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		noteScrollView.setLayoutParams(params);	
		scrollViewClick = true;
	}
	
	public interface ZoomInListener{
		public void onFinish();	
	}
}
