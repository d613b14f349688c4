/*
 * Animates a book cover between a tapped point and its laid-out position, growing it when a book
 * opens and shrinking it when the book closes. openBookAnim stores the book id and a shrink factor
 * of 90dp over the screen width in scale, then runs a 1000 ms scale-and-move set. When that set
 * ends, the book is opened through BookLogic and then the caller is notified. closeBookAnim reuses
 * the stored scale for the reverse motion, so it is meant to follow an open; before any open,
 * scale is 1 and the cover only moves.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.util.imageAssist.DecodingType;
import com.cyvoria.eReader.util.imageAssist.DisplayImageOptions;
import com.cyvoria.eReader.util.imageAssist.ImageLoadingListener;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class OpenBookAnimationView extends LinearLayout{
	public static final DisplayImageOptions LOADER_OPTIONS = new DisplayImageOptions.Builder()
	.showStubImage(R.drawable.nobook_ipad)
	.cacheInMemory().decodingType(DecodingType.MEMORY_SAVING)
	.build();

	Context mContext ;
	ImageView mCoverIV ;
	String mBookid ;
	float scale = 1.f;
	public OpenBookAnimationView(Context context) {
		super(context);
		mContext = context ;
		init();
	}
	
	public OpenBookAnimationView(Context context,String bookid) {
		super(context);
		mContext = context ;
		mBookid = bookid ;
		init();
	}
	
	public OpenBookAnimationView(Context context,  AttributeSet attrs) {
		super(context, attrs);
		mContext = context ;
		init();
	}
	
	private void init(){
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.openbook_anim_layout, this);
		mCoverIV = (ImageView) findViewById(R.id.openbook_anim_iv) ;
		
	}
	
	public void setBookCover(String coverUrl,ImageLoadingListener listener){
		ShePicasso.getInstance().load(coverUrl).fit().centerInside().into(mCoverIV);
	}
	
	/**
	 * Example: at 320 dpi 90dp is 180 px, and with screenWidth 1080 the start scale is 180/1080 ≈
	 * 0.167, so the cover grows from about a sixth of its size to full size around its centre. ax
	 * and ay give the start point; the move starts at that point's offset from the cover centre
	 * and ends at zero.
	 */
	public void openBookAnim(float ax,float ay,final String bookid,int screenWidth,final Animation.AnimationListener listener,final Activity act){
		mBookid = bookid ;
		AnimationSet animationSet = new AnimationSet(true);//创建一个AnimationSet对象，参数为Boolean型，  
		// true为动画集合内使用一个动画的插入器，false则不使用  
		
		scale = (float) convertDpToPixel(90,mContext)/ screenWidth;
		int[] location = new int[2];
		// the bounds are built from the cover's location in the window
		mCoverIV.getLocationInWindow(location);
		// These are window coordinates; the next steps subtract the content view's top so they
		// share an origin with points measured inside the content area.
		final Rect endBounds = new Rect(location[0], location[1], location[0] + mCoverIV.getWidth(),
				location[1] + mCoverIV.getHeight());
		// The location array is reused: it now holds the content view's window position, whose y
		// is the height taken by everything above the content.
		mCoverIV.getRootView().findViewById(android.R.id.content).getLocationInWindow(location);
		int barHeight = location[1];
		endBounds.offset(0, -barHeight);
		
		
		ScaleAnimation scaleAnimation = new ScaleAnimation(scale,1.0f, scale, 1.0f,  
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		
		scaleAnimation.setDuration(1000);//设置动画持续时间  
		
		animationSet.addAnimation(scaleAnimation);  
		// The move is added only when ax or ay is positive; a point at (0,0), or with both
		// coordinates negative, gives a pure scale in place.
		if (ax > 0||ay>0) {
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, ax-endBounds.exactCenterX() , Animation.ABSOLUTE, 0,  
                    Animation.ABSOLUTE, ay-endBounds.exactCenterY() , Animation.ABSOLUTE , 0);  
			translateAnimation.setDuration(1000);
			animationSet.addAnimation(translateAnimation);
		}
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The book is opened with the id held in the field, which is the bookid passed to
				// this call.
				BookLogic.getInstance().openBook(mBookid,BookLogic.BookSelfType.NONE,act);
				listener.onAnimationEnd(animation);
			}
		});
		mCoverIV.startAnimation(animationSet);  
	}
	
	/**
	 * Mirrors openBookAnim: the cover scales from 1 down to the stored scale and moves from its
	 * place toward (ax, ay), using the same content-area bounds and the same positive-point
	 * condition. At the end only the caller's listener runs; no book is opened.
	 */
	public void closeBookAnim(float ax,float ay,final Animation.AnimationListener listener){
		AnimationSet animationSet = new AnimationSet(true);//创建一个AnimationSet对象，参数为Boolean型，  

		int[] location = new int[2];
		Rect startBounds=new Rect();
		// 目标控件起始的屏幕坐标
		mCoverIV.getLocationInWindow(location);
		startBounds.left = location[0];
		startBounds.top= location[1];
		startBounds.right = location[0] + mCoverIV.getWidth();
		startBounds.bottom = location[1] + mCoverIV.getHeight();
		mCoverIV.getRootView().findViewById(android.R.id.content).getLocationInWindow(location);
		int barHeight = location[1];
		startBounds.offset(0, -barHeight);
		
		Log.d("", "closeBookAnim: x:"+ax+",y:"+ay+",mCoverIV x:"+startBounds.exactCenterX()+",mCoverIV y:"+startBounds.exactCenterY());
		
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scale, 1.0f, scale,  
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);  
		
		scaleAnimation.setDuration(1000);//设置动画持续时间  
		
		animationSet.addAnimation(scaleAnimation);
		
		if(ax > 0||ay>0){
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0 , Animation.ABSOLUTE, ax-startBounds.exactCenterX(),  
	                Animation.ABSOLUTE, 0 , Animation.ABSOLUTE , ay-startBounds.exactCenterY());  
			translateAnimation.setDuration(1000);
			
			animationSet.addAnimation(translateAnimation);
		}
	
    

		animationSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				listener.onAnimationEnd(animation);
			}
		});
		mCoverIV.startAnimation(animationSet);  
	}
	
	/**
	 * Converts dp to pixels by the factor densityDpi/160 and truncates toward zero: 90dp at 480
	 * dpi gives 270, and 10.5dp at 240 dpi gives 15.75, which becomes 15.
	 */
	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    int px = (int)(dp * (metrics.densityDpi / 160f));
	    return px;
	}
	
	
}
