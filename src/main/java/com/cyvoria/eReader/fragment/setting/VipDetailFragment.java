/*
 * Shows a user's VIP rent history in a list. onCreateView inflates the page, findViews binds the
 * fields that setListener and init use, and init sends a rent-history request starting one year
 * back. The reply arrives later as a UserRentHistoryEvent on the bus, which this fragment receives
 * only between onResume and onPause. The handler then fills the list and may add a footer with a
 * rent button.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.VipPackageListAdapter;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.event.UserRentHistoryEvent;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VipDetailFragment extends  BaseDialogFragment implements View.OnClickListener
{
	private static final String TAG = "VipDetailFragment";
	private LinearLayout rootLayout;
	private ListView lvPackage;
	private VipPackageListAdapter adapter;
	private LinearLayout btGoBack;
	private Button btClose;
	private TextView mHeaderTitle;
	/**
	 * Runnables posted here touch lvPackage and adapter, so they depend on onCreateView having set
	 * both; onDestroyView clears the queue.
	 */
	private Handler hander = new Handler();
	private Button btnRent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_personal_vip_detail, null);
		LinearLayout layout = (LinearLayout) rootLayout.findViewById(R.id.layout);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
        // Order matters: setListener and init read the views that findViews assigns.
        findViews();
        setListener();
        init();
        
        // Returning true consumes every touch on the page background, so it does not pass through
        // to views underneath.
        rootLayout.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
        
        return rootLayout;
		
	}
	
	private void setListener()
	{
		btGoBack.setOnClickListener(this);
		if(!SystemManager.getInstance().isPad()){
			btClose.setOnClickListener(this);
		}
		
	}

	private void init()
	{
		mHeaderTitle.setText(R.string.setting_vip_service);
		// The adapter starts empty and is attached to the list only when the rent-history event is
		// handled.
		adapter = new VipPackageListAdapter(getActivity());

		/* Sync Month Package */
		SyncDataLogic.getInstance().getUserRentHistory(getLastYearString());
		
	}
	
	public String getLastYearString()
    {
        // Date.setYear counts years from 1900, so subtracting one steps back a calendar year while
        // month and day stay; the result is formatted as eight digits, year first.
        Date mLastYear = new Date (System.currentTimeMillis());
        mLastYear.setYear(mLastYear.getYear()-1);
        SimpleDateFormat df = new SimpleDateFormat ("yyyyMMdd", Locale.TAIWAN);
        SystemManager.dbgLog("", df.format(mLastYear) + "");
        return df.format(mLastYear);
    }
	
	private View creatFooter(){
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		// Each call inflates a new footer and rebinds btnRent to it; callers check
		// getFooterViewsCount first, so only one footer is added.
		View mFooterView = mInflater.inflate(R.layout.user_rent_history_footer, null);
		btnRent = (Button) mFooterView.findViewById(R.id.btn_rent_now);
		btnRent.setOnClickListener(this);
		return mFooterView;
	}

	private void findViews()
	{
		lvPackage = (ListView) rootLayout.findViewById(R.id.lvPackage);
		btGoBack = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
		btClose = (Button) rootLayout.findViewById(R.id.btClose);
		mHeaderTitle = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
		
		if(SystemManager.getInstance().isPad()){
			btGoBack.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
			case R.id.btGoBack:
			{
				if(SystemManager.getInstance().isPad()){
					getActivity().finish();
				}else{
					getActivity().getSupportFragmentManager().popBackStack();
				}
				
				break;
			}
			case R.id.btClose:
			{
				if(!SystemManager.getInstance().isPad()){
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().popBackStack();
				}
				
				break;
			}
			case R.id.btn_rent_now: {
				/* Open Hami VIP */
				SystemManager.getInstance().addToMonthPkgURI(getActivity());
			}
	      // The rent button case has no break and falls through to here, which does nothing more.
	      default:
	        break;
		}
		
      
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
    @Subscribe
    public void onLoadUserRentHistory(final UserRentHistoryEvent it)
    {
    	LogUtil.d(TAG, "onLoadUserRentHistory");
    	// Success needs a non-null event with no error and at least one history entry; anything
    	// else, including an empty list, takes the else branch.
    	if(it != null && !it.isError() && it.getHistory() != null && it.getHistory().getHistorys() != null && it.getHistory().getHistorys().size() > 0)
    	{
    		LogUtil.d(TAG, "onLoadUserRentHistory success ");
    		// The list update waits 350 ms; the footer is added only for trial users and before
    		// setAdapter, which older ListView versions require.
    		hander.postDelayed(new Runnable()
        	{
				@Override
				public void run()
				{
					if(PersonalLogic.getInstance().isTrialUser() && lvPackage.getFooterViewsCount() == 0){
						View mFooterView = creatFooter();
						lvPackage.addFooterView(mFooterView);
					}
					lvPackage.setAdapter(adapter);
					adapter.setList(it.getHistory().getHistorys());
					adapter.notifyDataSetChanged();
				}
			}, 350);
    	}else{
    		LogUtil.d(TAG, "onLoadUserRentHistory Sync Error, Error Code = " + it.getErrorCode());
    		// On failure the footer with the rent button is shown to every user, and the adapter
    		// is attached without new data.
    		hander.post(new Runnable()
        	{
				@Override
				public void run()
				{
					if(lvPackage.getFooterViewsCount() == 0){
						View mFooterView = creatFooter();
						lvPackage.addFooterView(mFooterView);
					}
					lvPackage.setAdapter(adapter);
				}
			});
    		
    	}
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // Otto delivers only to registered subscribers, so an event posted while this fragment is
        // paused does not reach it.
        BusProvider.getInstance().register(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A list update still waiting in the handler goes with the page; a new view asks again.
        hander.removeCallbacksAndMessages(null);
    }
}
