/*
 * A ViewPager subclass adding no behaviour: both constructors just forward to ViewPager.
 */
package com.cyvoria.eReader.viewer.article;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;

public class ArticleViewPager extends ViewPager {

	public ArticleViewPager(Context context) {
		super(context);
	}
	
    public ArticleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
