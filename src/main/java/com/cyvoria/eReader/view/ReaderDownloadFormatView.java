/*
 * Offers three format buttons (audio, EPUB and PDF) and turns each tap into an integer event for a
 * ReaderFormatOnClickListener. init inflates the layout, wires one shared click handler to the
 * buttons, disables all three and then adds the layout as a child. Callers then enable or mark
 * single buttons as checked, and each of these calls sets a selector background and enables the
 * button. Only the one-argument constructor calls init; after the AttributeSet constructor the
 * buttons stay null until init is called, so the setters would fail before that.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class ReaderDownloadFormatView extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * Event codes passed to ReaderFormatOnClickListener.onClick, one per button.
	 */
	public final static int CLICK_EVENT_AUDIO = 0;
	public final static int CLICK_EVENT_EPUB = 1;
	public final static int CLICK_EVENT_PDF = 2;
	
	private RelativeLayout mFormatView;
	private LayoutInflater mInflater;
	
	Button audioBtn;
	Button epubBtn;
	Button pdfBtn;

	private ReaderFormatOnClickListener clickListener;

	Context mContext;//上下文对象

	public ReaderDownloadFormatView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ReaderDownloadFormatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * 设置界面布局
	 */
	public void init(){
		// Inflated without a parent, so the layout is attached only by addView at the end of init.
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFormatView = (RelativeLayout) mInflater.inflate(R.layout.reader_download_format_view, null);
		
		audioBtn = (Button) mFormatView.findViewById(R.id.reader_download_format_audio);
		epubBtn = (Button) mFormatView.findViewById(R.id.reader_download_format_epub);
		pdfBtn = (Button) mFormatView.findViewById(R.id.reader_download_format_pdf);
		
		
		
		// The handler matches the tapped view by identity against the three buttons; taps are
		// dropped when no listener has been set.
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v == audioBtn){
					if(clickListener != null){
						clickListener.onClick(CLICK_EVENT_AUDIO);
					}
				}else if(v == epubBtn){
					if(clickListener != null){
						clickListener.onClick(CLICK_EVENT_EPUB);
					}
				}else if(v == pdfBtn){
					if(clickListener != null){
						clickListener.onClick(CLICK_EVENT_PDF);
					}
				}
			}
		};
		// Each button gets the listener only if the layout contains it.
		if(audioBtn != null){
			audioBtn.setOnClickListener(listener);
		}
		if(epubBtn != null){
			epubBtn.setOnClickListener(listener);
		}
		if(pdfBtn != null){
			pdfBtn.setOnClickListener(listener);
		}
		// All buttons start disabled, so a caller has to call an Enable or Checked setter before a
		// button can be tapped.
		setEpubBtnDisable();
		setPDFBtnDisable();
		setAudioBtnDisable();
		addView(mFormatView);
	}
	
	public void setEpubBtnVisibility(int visibility){
		epubBtn.setVisibility(visibility);
	}
	public void setPDFBtnVisibility(int visibility){
		pdfBtn.setVisibility(visibility);
	}
	public void setAudioBtnVisibility(int visibility){
		audioBtn.setVisibility(visibility);
	}
	
	/**
	 * Disabling changes only the enabled state and keeps whatever background was set before.
	 */
	public void setEpubBtnDisable(){
		epubBtn.setEnabled(false);
	}
	public void setPDFBtnDisable(){
		pdfBtn.setEnabled(false);
	}
	public void setAudioBtnDisable(){
		audioBtn.setEnabled(false);
	}
	
	/**
	 * Enable and Checked differ only in the selector drawable; both leave the button enabled.
	 */
	public void setEpubBtnEnable(){
		epubBtn.setBackgroundResource(R.drawable.toolbar_epub_selector);
		epubBtn.setEnabled(true);
	}
	public void setPDFBtnEnable(){
		pdfBtn.setBackgroundResource(R.drawable.toolbar_pdf_selector);
		pdfBtn.setEnabled(true);
	}
	public void setAudioBtnEnable(){
		audioBtn.setBackgroundResource(R.drawable.toolbar_audio_selector);
		audioBtn.setEnabled(true);
	}
	
	/**
	 * The checked selector marks the current format while still letting the button be tapped.
	 */
	public void setEpubBtnChecked(){
		epubBtn.setBackgroundResource(R.drawable.toolbar_epub_checked_selector);
		epubBtn.setEnabled(true);
	}
	public void setPDFBtnChecked(){
		pdfBtn.setBackgroundResource(R.drawable.toolbar_pdf_checked_selector);
		pdfBtn.setEnabled(true);
	}
	public void setAudioBtnChecked(){
		audioBtn.setBackgroundResource(R.drawable.toolbar_audio_checked_selector);
		audioBtn.setEnabled(true);
	}

	/**
	 * Replaces any earlier listener; passing null stops event delivery.
	 */
	public void setFormatOnClickListener(ReaderFormatOnClickListener listener){
		clickListener = listener;
	}

	@Override
	public void onClick(View v) {
	}

	public interface DownloadMultiFormatListener{
		public void OnDownloadPdf();
		public void OnDownloadEpub();
		public void OnDownloadAudio();
	}
	
	public interface ReaderFormatOnClickListener{
		public void onClick(int clickEvent);
	}
	
}
