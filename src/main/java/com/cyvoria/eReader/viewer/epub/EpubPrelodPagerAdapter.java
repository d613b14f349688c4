/*
 * Supplies a ViewPager with one EpubFragment per book chapter, taking the chapters from either an
 * EPUB 2 or an EPUB 3 structure. The page count is the chapter count minus one, because the
 * chapter at index 1 (the catalog) is skipped. In right-to-left mode positions are mirrored, so
 * pager position 0 shows the last chapter. Fragments are cached by pager position and dropped
 * again in destroyItem.
 */
package com.cyvoria.eReader.viewer.epub;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;

public class EpubPrelodPagerAdapter extends FragmentStatePagerAdapter {
    
    /**
     * The constructors and getItem use mEpubStructure when it is non-null and fall back to
     * mEpub3Structure only when it is null.
     */
    private NewEPubStructure mEpubStructure;
    private EPub3Structure mEpub3Structure;
    
    private static final String TAG = EpubPrelodPagerAdapter.class.getSimpleName();
    
    private Context context;
    private boolean isRightDirection;
    private int maxSize;
    private int bgColor = Color.TRANSPARENT;            // 背景顏色
    private int loadingBgColor = Color.WHITE;            // 等待時的背景顏色
    private boolean isOpenExtendView;                        // 打開一列工具欄
    /**
     * The cache is keyed by pager position, not by chapter index.
     */
    private SparseArray<Fragment> fragmentSparseArray = new SparseArray<Fragment>();
    
    private boolean needToRemoveCatalog = true;              // 是否需要跳過目錄頁(目錄頁不做展示)
    private Bundle mBundle ;
    
    
    public void setRightDirection(boolean isRightDirection) {
        this.isRightDirection = isRightDirection;
    }
    
    /**
     * epub3Structure is dereferenced when epubStructure is null, so at least one of them must be
     * non-null. For example, a book with 10 chapters gives maxSize 9.
     */
    public EpubPrelodPagerAdapter(FragmentManager fm, Context context, Bundle bundle , NewEPubStructure epubStructure ,EPub3Structure epub3Structure, boolean isRightDirection) {
        super(fm);
        this.context = context;

        if(epubStructure != null){
			maxSize = epubStructure.getChapterItems().size();
		}else {
			maxSize = epub3Structure.getChapterItems().size();
		}
        
        if (needToRemoveCatalog) {
            maxSize -- ;
        }
        this.isRightDirection = isRightDirection;
        mEpubStructure = epubStructure;
        mEpub3Structure = epub3Structure;
        mBundle = bundle;
    }

    public EpubPrelodPagerAdapter(FragmentManager fm, Context context, Bundle bundle , NewEPubStructure epubStructure, EPub3Structure epub3Structure, boolean isRightDirection, int color) {
        super(fm);
        this.context = context;

		if(epubStructure != null){
			maxSize = epubStructure.getChapterItems().size();
		}else {
			maxSize = epub3Structure.getChapterItems().size();
		}
        
        if (needToRemoveCatalog) {
            maxSize -- ;
        }
        
        this.isRightDirection = isRightDirection;
        loadingBgColor = color;
        mEpubStructure = epubStructure;
        mEpub3Structure = epub3Structure;
        mBundle = bundle;
    }

    /**
     * @return the needToRemoveCatalog
     */
    public boolean isNeedToRemoveCatalog() {
        return needToRemoveCatalog;
    }
    
    /**
     * Maps a pager position to a chapter index in two steps: mirror the position for
     * right-to-left, then shift every index from 1 upward by one to step over index 1. With 10
     * chapters (maxSize 9), left-to-right position 0 gives index 0 and position 1 gives index 2.
     * Right-to-left position 0 gives 8, which becomes 9, the last chapter. Positions outside 0 to
     * maxSize-1 return null.
     */
    @Override
    public Fragment getItem(int position) {
        
        LogUtil.w(TAG, "Get EpubFragment at : " + position);
        LogUtil.w(TAG, "maxSize : " + maxSize);
        EpubFragment epubFragment = null;
        ChapterItem chapterItem = null;
        String path = null;
        if (position >= 0 && position < maxSize) {
            
            int  new_position = position;
            
            if(isRightDirection){
            	
                new_position = maxSize - 1 - position ;
            }
            LogUtil.w(TAG, "new_position : " + new_position);
            
            if (needToRemoveCatalog && new_position >= 1) {
                LogUtil.e(TAG, "===跳過目錄頁===");
                new_position ++ ;
            }

			if(mEpubStructure != null){
				chapterItem = mEpubStructure.getChapterItems().get(new_position);
			}else{
				chapterItem = mEpub3Structure.getChapterItems().get(new_position);

			}

            path = chapterItem.content_src;
            
            LogUtil.e(TAG, "path : " + path);
            
          if (fragmentSparseArray.get(position) == null) {
             Bundle bundle = new Bundle();
             // Only these four keys are copied from the constructor bundle, which must be non-null
             // at this point.
             bundle.putString("WorkingDirectory", mBundle.getString("WorkingDirectory"));
             bundle.putString("bookid", mBundle.getString("bookid"));
     	     // The fragment receives a 1-based chapter number, so chapter index 2 is passed as 3.
     	     bundle.putInt("currentChapter", new_position+1);
     	     bundle.putInt("BookLogShelfType", mBundle.getInt("BookLogShelfType"));

             epubFragment = EpubFragment.newInstance(bundle);
             epubFragment.setmEpub(mEpubStructure);
             epubFragment.setmEpub3(mEpub3Structure);

             fragmentSparseArray.put(position, epubFragment);
             
           } else {
             
             epubFragment = (EpubFragment) fragmentSparseArray.get(position);
             epubFragment.setmEpub(mEpubStructure);
              epubFragment.setmEpub3(mEpub3Structure);
           }
        }
        return epubFragment;
    }
    
    /**
     * Returning POSITION_NONE makes the pager treat every fragment as removed on
     * notifyDataSetChanged. destroyItem then clears the cache, so getItem builds fresh fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;  //  使用POSITION_UNCHANGED, adapter的數據更新無效
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cache entry is removed first, so getFragment cannot return a fragment the pager has
        // already destroyed.
        fragmentSparseArray.remove(position);
        super.destroyItem(container, position, object);
    }
    
    @Override
    public int getCount() {
        return maxSize;
    }
    
    public Fragment getFragment(int position){
        return fragmentSparseArray.get(position);
    }
    
    public void setItemBackgroungColor(int color) {
        this.bgColor = color;
    }
    
    public void openExtendView() {
        this.isOpenExtendView = true;
    }
    
}
