/*
 * Shows a privacy consent dialog that cannot be cancelled. Ticking a checkbox enables the confirm
 * button, which runs a listener supplied by the caller. The company string and the store page are
 * chosen from the privacy declarant and third-party id read from UserPreferencesManager. On phones
 * the company name is plain text and the content view opens the store page. On pads the company
 * name and a styled terms link are joined into one text that opens the page. While attached, the
 * dialog dismisses itself when a dismiss-all event arrives on the bus.
 */
package com.cyvoria.eReader.manager;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.SheDialogFragment;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.reflect.FieldUtils;

public class PrivacyStatementDialogFragment extends SheDialogFragment {

	private View.OnClickListener oclRight;

	private View view;

	private int style;
	private int theme;
	
	/**
	 * The style and theme go into the arguments so onCreate can read them; building the fragment
	 * without this factory leaves getArguments null.
	 */
	public static PrivacyStatementDialogFragment newInstance(int style, int theme) {    
		PrivacyStatementDialogFragment f = new PrivacyStatementDialogFragment();
		Bundle args = new Bundle();        
		args.putInt("style", style);        
		args.putInt("theme", theme);        
		f.setArguments(args);        
		return f;    
	}
    
    /**
     * Must be set before the view is created, since onCreateView attaches it to the confirm button
     * only once.
     */
    public void setConfirmButtonOnclickListener(View.OnClickListener osl) {
    	this.oclRight = osl;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        style = getArguments().getInt("style");
        theme = getArguments().getInt("theme");

        setStyle(style, theme);        

		// Back presses and outside touches do not close the dialog, so it leaves the screen only
		// through the confirm listener, a dismiss-all event or an explicit dismiss by the caller.
		setCancelable(false);
    }    
    @Override    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_privacy_statement, container, false);    
        TextView tvCompany = (TextView) v.findViewById(R.id.tv_company);

		String company;
		String cloud = "https://www.ebookstore.example/Homes/action/1/1243";
		// Declarant 1 with third-party id 5 and declarant 2 both give the cht company string and
		// the base store page. Declarant 1 with any other id, and any other declarant such as 0,
		// give the she string and the page with the RIGHT tab.
		switch (UserPreferencesManager.getInstance().getPrivacyDeclarant()) {
			case 1:
				if (UserPreferencesManager.getInstance().getTPAId() == 5) {
					company = getString(R.string.privacy_statement_company_cht);
				}else{
					company = getString(R.string.privacy_statement_company_she);
					cloud = "https://www.ebookstore.example/Homes/action/1/1243?tab=RIGHT";
				}

				break;
			case 2:
				company = getString(R.string.privacy_statement_company_cht);
				break;
			default:
				company = getString(R.string.privacy_statement_company_she);
				cloud = "https://www.ebookstore.example/Homes/action/1/1243?tab=RIGHT";
				break;
		}

		if (!SystemManager.getInstance().isPad()) {

			tvCompany.setText(company);

			// Copied into a final local because the click lambda can capture only effectively
			// final variables, and cloud may be reassigned in the switch.
			final String finalCloud = cloud;
			TextView tvTerms = (TextView) v.findViewById(R.id.tv_content);
			tvTerms.setOnClickListener(v1 -> SystemManager.getInstance().gotoBookStore(getActivity(), finalCloud,""));

		} else {

			// On pads both parts go into one TextView, so a tap anywhere on the text, not only on
			// the underlined terms, opens the store page.
			SpannableStringBuilder builder = new SpannableStringBuilder();

			//company content
			SpannableString company_title = new SpannableString(company);
			ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.BLACK);
			// Each span covers its whole piece: the company part is drawn black, and the terms
			// part after it is drawn blue and underlined.
			company_title.setSpan(blackSpan, 0, company_title.length(), 0);
			builder.append(company_title);

			//terms link
			String terms = getString(R.string.privacy_statement_terms_pad);
			SpannableString simple_content = new SpannableString(terms);
			ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#008fd3"));
			simple_content.setSpan(mForegroundColorSpan, 0, simple_content.length(), 0);
			UnderlineSpan mUnderlineSpan = new UnderlineSpan();
			simple_content.setSpan(mUnderlineSpan, 0, simple_content.length(), 0);
			builder.append(simple_content);

			tvCompany.setText(builder, TextView.BufferType.SPANNABLE);

			final String finalCloud = cloud;
			tvCompany.setOnClickListener(v1 -> SystemManager.getInstance().gotoBookStore(getActivity(), finalCloud,""));
		}

		Button btnRight = (Button)v.findViewById(R.id.btn_confirm);
		btnRight.setOnClickListener(oclRight);

		CheckBox cb = (CheckBox)v.findViewById(R.id.checkBox);
		// The confirm button follows the checkbox, so unticking it disables confirming again; the
		// button's state before the first change comes from the layout.
		cb.setOnCheckedChangeListener((buttonView, isChecked) -> btnRight.setEnabled(isChecked));

        // The frame gets a view only if setView was called before the view was created.
        if (view != null) {
        	FrameLayout fLayout = (FrameLayout)v.findViewById(R.id.kollect_dailog_view);
    		fLayout.addView(view);
        }
        return v;    
    }
    
    public void setView(View v) {
    	view = v;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	BusProvider.getInstance().register(this);
    	
    }

    @Override
    public void onDetach() {
    	BusProvider.getInstance().unregister(this);
        super.onDetach();
    }
    
    @Subscribe
    public void onNotifyDismissAllDialogFragmentEvent(NotifyDismissAllDialogFragmentEvent event) {
    	// State loss is allowed so the dismiss is not rejected after the activity has saved its
    	// state.
    	dismissAllowingStateLoss();
    }
    
    /**
     * 用反射修改 mDismissed、mShownByMe，再以 commitAllowingStateLoss 加入
     */
	@Override
	public void show(@NonNull FragmentManager manager, @Nullable String tag) {
		// If either reflective write throws, the exception is printed and the fragment is not
		// added, so the dialog does not appear.
		try {
			FieldUtils.writeField(this, "mDismissed", false, true);
			FieldUtils.writeField(this, "mShownByMe", true, true);
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
