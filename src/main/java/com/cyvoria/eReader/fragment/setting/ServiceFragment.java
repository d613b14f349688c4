/*
 * Shows a service notice page with a back control that pops one back-stack entry and, on phones
 * only, a close button that pops two. On a pad the back control is made invisible, and the close
 * listener is wired only when isPad() is false.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

public class ServiceFragment extends BaseFragment
{

	private LinearLayout rootLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the root's own layout params from XML are not applied;
		// the inner layout is then forced to fill its parent instead.
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_service, null);
		LinearLayout layout = (LinearLayout) rootLayout.findViewById(R.id.layout);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		LinearLayout btGoBack = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
		btGoBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		if(SystemManager.getInstance().isPad()){
			// INVISIBLE rather than GONE keeps the control's space, so the header layout does not
			// shift.
			btGoBack.setVisibility(View.INVISIBLE);
		}
		
		TextView mHeaderTitle = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
		mHeaderTitle.setText(getString(R.string.setting_serviceNotice));
		
		if(!SystemManager.getInstance().isPad()){
			Button btClose = (Button) rootLayout.findViewById(R.id.btClose);
			btClose.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Two pops remove this page and the back-stack entry beneath it in one tap.
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
		
        return rootLayout;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
}
