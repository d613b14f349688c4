/*
 * Hosts one article page: create stores the article id and setting, onCreateView builds an
 * ArticleRenderView from them, and every other public method hands its work straight to that
 * render view. Those methods need onCreateView to have run first, since renderView is only
 * assigned there, and getReaderViewIsReady tells callers whether it has.
 */
package com.cyvoria.eReader.viewer.article;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.db.book.data.ArticleBookData;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;

public class ArticleViewPagerFragment extends BaseFragment {
	
	private final String TAG=ArticleViewPagerFragment.class.getSimpleName();
	private ArticleRenderView renderView;
	private String articleID;
	private BookSetting settingData;
	/**
	 * Set when the view is created and never reset in this class.
	 */
	private boolean renderViewIsReady=false;
	
	/**
	 * Page data is kept in plain fields, not in the fragment's arguments bundle.
	 */
	public static ArticleViewPagerFragment create(String articleID,BookSetting setting) {
		ArticleViewPagerFragment articleViewPager= new ArticleViewPagerFragment();
		articleViewPager.setPageData(articleID,setting);
		return articleViewPager;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		renderView = new ArticleRenderView(getActivity());
		renderView.initView(articleID,settingData);
		renderViewIsReady=true;
		// The setting is cleared once handed to the render view, so if the view is created again
		// for this instance, initView gets null unless setPageData is called again first.
		settingData=null;
		return renderView;
	}

    public void removeAllHighlight(){
    	Log.d(TAG,"removeAllHighlight");
    	renderView.removeAllHighlight();
    }
    
    public void restoreHighlightNode(String node){
		Log.d(TAG,"restoreHighlightNode node = "+node);
		renderView.restoreHighlightNode(node);
    }
    
    public void loadPage(String basePath, String webBody){
    	renderView.loadPage(basePath, webBody);
    }
    
    public void showLoadingView(){
    	renderView.showLoadingView();
    }
    
    public void closeReaderLoadingView(){
    	renderView.closeReaderLoading();
    }
    
    public void showLoadingFailView(ReaderLoadingView.ReaderLoadingViewStatus status){
    	renderView.showLoadingFailView(status);
    }
    
    public boolean getReaderViewIsReady(){
    	return renderViewIsReady;
    }
    
    public void setSettingData(BookSetting data){
    	renderView.setSettingData(data);
    }
    
    public void updateSettingData(BookSetting data){
    	renderView.updateSettingData(data);
    }
    
    public void setArticleData(ArticleBookData data){
    	renderView.setArticleData(data);
    }
    
    public void refreshLastBtn(){
    	renderView.refreshLastBtn();
    }
    
    /**
     * Replaces the id and the pending setting; it only affects the page if called before
     * onCreateView.
     */
    public void setPageData(String articleID,BookSetting setting){
    	this.articleID=articleID;
    	settingData=setting;
    }
}
