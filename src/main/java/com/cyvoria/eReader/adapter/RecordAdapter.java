/*
 * Supplies a two-page pager whose pages are a favorite-type fragment and an other-records
 * fragment. A fragment the FragmentManager already holds under its TAG is reused before a new one
 * is created. Each handed-out fragment is kept in a list so refresh() can forward the call to both
 * pages, which it does only once both have been requested.
 */
package com.cyvoria.eReader.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cyvoria.eReader.fragment.personal.FavoriteTypeFragment;
import com.cyvoria.eReader.fragment.personal.OtherRecodFragment;

import java.util.ArrayList;

public class RecordAdapter extends FragmentPagerAdapter{

	private FragmentManager fm;
	private ArrayList<Fragment> list;
	public RecordAdapter(FragmentManager fm) {
		super(fm);
		this.fm=fm;
		list=new ArrayList<Fragment>();
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		switch(position){
		case 0:
			f=fm.findFragmentByTag(FavoriteTypeFragment.TAG);
			if(f==null) f=FavoriteTypeFragment.newInstance();
			// The contains check keeps repeated getItem calls from adding the same fragment twice.
			if(!list.contains(f)){
				list.add(0, f);
			}
			break;
		case 1:
			f=fm.findFragmentByTag(OtherRecodFragment.TAG);
			if(f==null) f=OtherRecodFragment.newInstance();
			if(!list.contains(f)){
				list.add(1, f);
			}
			break;
		}
		return f;
	}
	
	public static final String TAG=RecordAdapter.class.getSimpleName();
	

	public void refresh(){
		// Fewer than two entries means a page has not been created yet, so nothing is refreshed.
		if(list.size()==2){
			FavoriteTypeFragment  a=(FavoriteTypeFragment)list.get(0);
			a.refresh();
			OtherRecodFragment b=(OtherRecodFragment)list.get(1);
			b.refresh();
		}
	}
}
