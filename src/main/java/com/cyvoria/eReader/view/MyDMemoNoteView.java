/*
 * Builds one card for a personal document list from a MyDocumentData entry, choosing what to show
 * by the entry's type string. The constructor inflates the card layout and fills in the date and
 * tag book name for every entry. It then sets up one of three variants: a highlight of type
 * "DrawLineNote" or "ArticleDrawLineNote" (with or without a note), a "Memo" image clip, or a
 * "BookMark" with its reading position. A click handler added at the end passes the same entry
 * back to the supplied listener, which decides what to open. All views are set once in the
 * constructor and nothing here updates them later.
 */
package com.cyvoria.eReader.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class MyDMemoNoteView extends LinearLayout{
	public final static int Style_Short_Layout = 0 ;
	public final static int Style_Long_Layout = 1 ;
	
	Context mContext ;
	RelativeLayout mTagLayout ;
	RelativeLayout mChapterLayout ;
	RelativeLayout mHighLightContentLayout ;
	RelativeLayout mHighLightContentBg ;
	ImageView mMemoContent ;
	TextView mMemoBookName ;
	TextView mMemoChapterName ;
	TextView mTvTagBookName ;
	TextView mHighLightContent ;
	TextView mImgHighLightNote ;
	TextView mImgHighLightPercent ;
	TextView mTime ;
	ImageView mOnlyImageView ;
	ImageView tagImg ;
	MyDocumentFragment.MyDocNoteClickListener mClickListener ;
	AlertDialog mEditCommentDialog ;
	
	/**
	 * An entry whose type matches none of the handled strings gets only the date, tag book name,
	 * click handler and card background; every other view keeps the inflated layout's defaults.
	 */
	public MyDMemoNoteView(Context context,final MyDocumentData myD,int styleType,MyDocumentFragment.MyDocNoteClickListener clickListener) {
		super(context);
		mContext = context ;
		mClickListener = clickListener ;
		LayoutInflater li = LayoutInflater.from(mContext);
		li.inflate(R.layout.fragment_mydocument_note_layout, this);
		mTagLayout = (RelativeLayout) findViewById(R.id.myd_tag_layout);
		mChapterLayout = (RelativeLayout) findViewById(R.id.image_content_layout);
		mHighLightContentLayout = (RelativeLayout) findViewById(R.id.highlight_content_layout);
		mHighLightContentBg = (RelativeLayout) findViewById(R.id.highlight_content_bg);
		mHighLightContent = (TextView) findViewById(R.id.highlight_content);
		mImgHighLightNote = (TextView) findViewById(R.id.highlight_note_text);
		mImgHighLightPercent = (TextView) findViewById(R.id.highlight_page_percent);
		mMemoContent = (ImageView) findViewById(R.id.image_content);
		mMemoBookName = (TextView) findViewById(R.id.only_highlight_book_name);
		mMemoChapterName = (TextView) findViewById(R.id.only_highlight_chapter_name);
		mOnlyImageView = (ImageView) findViewById(R.id.only_image);
		mTime = (TextView)findViewById(R.id.myd_pad_tag_text);
		tagImg =(ImageView)findViewById(R.id.myd_pad_tag_img);
		mTvTagBookName = (TextView)findViewById(R.id.myd_pad_tag_book_name_text);
		
		
		try {
			// The modified time is held as a string of seconds, so it is multiplied by 1000 to get
			// milliseconds before formatting as month/day. A value that does not parse as a long
			// reaches the catch and leaves the date blank.
			String time1 = StringUtil.getStrTime(Long.valueOf(myD.getLastModifiedTime())*1000, "MM/dd");
			mTime.setText(time1);
		} catch (NumberFormatException e) {
			mTime.setText("");
		}
	
		mTvTagBookName.setText(myD.getBookname());
		
		// Both highlight types render the same way; the inner branch splits on whether any
		// highlighted text exists.
		if(myD.getType().equals("DrawLineNote") || myD.getType().equals("ArticleDrawLineNote")){		
			Log.d("", "myD.getContent():" + myD.getContent());
			
			// With text, the quote is shown and the book/chapter header is hidden; with null or
			// empty text, the else branch shows the book and chapter names instead.
			if(myD.getContent() != null && !myD.getContent().equals("")){
				mHighLightContent.setVisibility(View.VISIBLE);
				mMemoBookName.setVisibility(View.GONE);
				mChapterLayout.setVisibility(View.GONE);
				mMemoChapterName.setVisibility(View.GONE);
				mHighLightContent.setText(myD.getContent());
				
				
				// With a note, the outer layout gets a fixed height (95dp on pad, 105dp
				// otherwise), the memo image view is shown, and the highlight drawable goes on the
				// outer layout with a transparent inner one. Without a note the two backgrounds
				// swap roles and the layout fills its parent.
				if(myD.getNote() != null && !myD.getNote().equals("")){
					if(SystemManager.getInstance().isPad()){
						mHighLightContentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, SystemManager.getInstance().convertDpToPixel(95)));
					}else{
						mHighLightContentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, SystemManager.getInstance().convertDpToPixel(105)));
					}
					mMemoContent.setVisibility(View.VISIBLE);
					mHighLightContentLayout.setBackgroundResource(R.drawable.psn_highlightbg);
					mHighLightContentBg.setBackgroundColor(Color.parseColor("#00000000"));
				}else{
					mHighLightContentLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					mHighLightContentBg.setBackgroundResource(R.drawable.psn_highlightbg);
					mHighLightContentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				// On Jelly Bean and later the colour is a span over the whole quote, so only the
				// text runs are tinted; on older versions the whole TextView background is tinted
				// instead. Both paths use the same colour mapping.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {	
					Spannable WordtoSpan =new SpannableString(myD.getContent());
					// Each of four rgba strings maps to a fixed ARGB hex colour; a null or
					// unrecognised colour falls back to the same colour as "rgba(82,209,246,0.3)".
					// The span ends at getContent().length(), which is non-zero here because empty
					// content took the other branch.
					if(myD.getColor() !=null && myD.getColor().equals("rgba(255,222,0,0.3)")){
						WordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#76ffde00")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else if(myD.getColor() !=null && myD.getColor().equals("rgba(82,209,246,0.3)")){
						WordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else if(myD.getColor() !=null && myD.getColor().equals("rgba(255,121,249,0.3)")){
						WordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#76ff79f9")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else if(myD.getColor() !=null && myD.getColor().equals("rgba(199,237,108,0.3)")){
						WordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#76c7ed6c")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else{
						WordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, myD.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mHighLightContent.setText(WordtoSpan);
				}else{
					if(myD.getColor() !=null && myD.getColor().equals("rgba(255,222,0,0.3)")){
						mHighLightContent.setBackgroundColor( Color.parseColor("#76ffde00"));
					}else if(myD.getColor() !=null && myD.getColor().equals("rgba(82,209,246,0.3)")){
						mHighLightContent.setBackgroundColor( Color.parseColor("#7652d1f6"));
					}else if(myD.getColor() !=null && myD.getColor().equals("rgba(255,121,249,0.3)")){
						mHighLightContent.setBackgroundColor( Color.parseColor("#76ff79f9"));
					}else if(myD.getColor() !=null && myD.getColor().equals("rgba(199,237,108,0.3)")){
						mHighLightContent.setBackgroundColor( Color.parseColor("#76c7ed6c"));
					}else{
						mHighLightContent.setBackgroundColor( Color.parseColor("#7652d1f6"));
					}
				}
		
			}else{
				mChapterLayout.setVisibility(View.VISIBLE);
				mMemoContent.setVisibility(View.GONE);
				mHighLightContent.setVisibility(View.GONE);
				mMemoBookName.setVisibility(View.VISIBLE);
				mMemoChapterName.setVisibility(View.VISIBLE);
				mMemoBookName.setText(myD.getBookname());
				mMemoChapterName.setText(myD.getChaptername());


			}
			// Shared by both sub-branches: the standalone image is hidden, the note text is shown
			// as given, and the tag icon is set to the note icon.
			mOnlyImageView.setVisibility(View.GONE);	
			mImgHighLightNote.setText(myD.getNote());
			tagImg.setBackgroundResource(R.drawable.psn_note);
		}else if(myD.getType().equals("Memo")){
			mChapterLayout.setVisibility(View.VISIBLE);
			tagImg.setBackgroundResource(R.drawable.psn_clip);
			mMemoBookName.setVisibility(View.GONE);
			mMemoChapterName.setVisibility(View.GONE);
			String imgSrc = "file://" + BookManager.getInstance().getPersonalBookMemoDir() + myD.getFilename();
			ShePicasso.getInstance().load(imgSrc).fit().centerCrop().into(mMemoContent);
			
			mImgHighLightNote.setText( myD.getNote());
			mMemoContent.setVisibility(View.VISIBLE);
			mOnlyImageView.setVisibility(View.GONE);
			mOnlyImageView.setVisibility(View.GONE);

		}else if(myD.getType().equals("BookMark")){
			mChapterLayout.setVisibility(View.VISIBLE);
			mMemoBookName.setVisibility(View.VISIBLE);
			mMemoChapterName.setVisibility(View.GONE);
			mImgHighLightNote.setText(myD.getChaptername());
			
			// Formats "0" and "7" show a percentage; any other format shows a page number. A
			// negative percentInChapter means there is no chapter position, so the whole-book
			// percent is shown with a 全書 prefix: -1 and 42.36 give 全書42.4%.
			if(myD.getFormat().equals("0")|| myD.getFormat().equals("7")){
				
				if(myD.getPercentInChapter() < 0){
					mImgHighLightPercent.setText("全書"
							+ String.format("%.01f",myD.getPercent())+"%");
				}else{
					mImgHighLightPercent.setText(String.format("%.01f",myD.getPercentInChapter())+ "%");
				}
			}else{
				// In page mode, a non-null, non-negative page-in-chapter is shown as 第n頁;
				// otherwise the whole-book page number is shown.
				if(myD.getPageInChapter() != null && Integer.parseInt(myD.getPageInChapter()) >= 0){
					mImgHighLightPercent.setText("第"+ myD.getPageInChapter() + "頁");
				}else{
					mImgHighLightPercent.setText("全書第"+ myD.getPageno() + "頁");
				}				
			}
			mMemoBookName.setText(myD.getBookname());
			tagImg.setBackgroundResource(R.drawable.psn_bookmark);
		}

		
		// The click routes by the same type string: "BookMark" opens the book, "Memo" shows the
		// memo view, and every other type, including both highlight types, goes to the draw-line
		// edit view. With no listener, a click does nothing.
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mClickListener != null) {
					if(myD.getType().equals("BookMark")){
						mClickListener.onOpenBook(myD);
					}else if(myD.getType().equals("Memo")){
						mClickListener.onShowMemoNoteView(myD);
					}else{
						mClickListener.onShowDrawLineEditView(myD);
					}

				}				
			}
		});
		this.setBackgroundColor(Color.parseColor("#efefef"));
	}
}
