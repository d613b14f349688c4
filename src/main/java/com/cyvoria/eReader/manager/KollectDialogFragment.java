/*
 * Builds a two-button dialog from a title, button labels, click listeners and an optional embedded
 * view, all passed in through setters and applied when the layout is inflated. The style and theme
 * travel in the argument bundle so onCreate can apply them again. While attached, the fragment
 * listens on the shared Otto bus and dismisses itself when a dismiss-all event is posted. Showing
 * goes through an overridden show that commits with state loss allowed.
 */
package com.cyvoria.eReader.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class KollectDialogFragment extends SheDialogFragment {
	private View.OnClickListener oclLeft;

	private View.OnClickListener oclRight;

	private String strLeft;

	private String strRight;

	private String title;

	private View view;

	private int style;
	private int theme;
	
	/**
	 * Use this factory rather than the constructor, because onCreate reads both ints from the
	 * arguments and fails if no bundle was set.
	 */
	public static KollectDialogFragment newInstance(int style, int theme) {    
		KollectDialogFragment f = new KollectDialogFragment ();
		Bundle args = new Bundle();        
		args.putInt("style", style);        
		args.putInt("theme", theme);        
		f.setArguments(args);        
		return f;    
	}
	
	/**
	 * The setters only store values, and onCreateView reads them once, so they must be called
	 * before the view is created; later calls do not change a dialog already on screen.
	 */
	public void setLeftButton(String text, View.OnClickListener osl) {
    	oclLeft = osl;
    	strLeft = text;
    }
    
    public void setRightButton(String text, View.OnClickListener osl) {
    	oclRight = osl;
    	strRight = text;
    }
    
    public void setTitle(String text) {
    	title = text;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        style = getArguments().getInt("style");
        theme = getArguments().getInt("theme");

        setStyle(style, theme);        
    }    
    @Override    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_kollect, container, false);    
        Button btnLeft = (Button)v.findViewById(R.id.kollect_dailog_btn_left);
        btnLeft.setOnClickListener(oclLeft);
        Button btnRight = (Button)v.findViewById(R.id.kollect_dailog_btn_right);
        btnRight.setOnClickListener(oclRight);
        TextView tvTitle = (TextView) v.findViewById(R.id.kollect_dailog_title);
        tvTitle.setText(title);
        // A null label hides its button with GONE, so giving text for only one side yields a
        // single-button dialog; the listener is still attached but cannot be reached.
        if (strLeft != null) {
        	btnLeft.setText(strLeft);
        } else {
        	btnLeft.setVisibility(View.GONE);
        }
        if (strRight != null) {
        	btnRight.setText(strRight);
        } else {
        	btnRight.setVisibility(View.GONE);
        }
        // The custom view becomes a child of the frame in the layout, so a view that already has a
        // parent would make addView throw.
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
    	// Registration here is paired with unregistration in onDetach, so the bus stops delivering
    	// events to the fragment once it is detached.
    	BusProvider.getInstance().register(this);
    	
    }

    @Override
    public void onDetach() {
    	BusProvider.getInstance().unregister(this);
        super.onDetach();
    }
    
    @Subscribe
    public void onNotifyDismissAllDialogFragmentEvent(NotifyDismissAllDialogFragmentEvent event) {
    	// State loss is allowed so the dismiss still goes through when the event arrives after the
    	// activity has saved its state.
    	dismissAllowingStateLoss();
    }
    
    /**
     * 用反射修改 mDismissed、mShownByMe，再以 commitAllowingStateLoss 加入
     */
	@Override
	public void show(@NonNull FragmentManager manager, @Nullable String tag) {
		// Forcing the two private flags marks the dialog as shown by this fragment before it is
		// added without a back-stack entry; if either write throws, the exception is only printed
		// and nothing is added.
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
