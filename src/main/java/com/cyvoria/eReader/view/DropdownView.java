/*
 * Provides a dropdown selector made of a label button that shows the current choice and a button
 * that toggles a popup list of four fixed labels. init inflates the layout, styles both buttons
 * and builds the ListView with DataAdapter. onClick creates the PopupWindow the first time it is
 * needed and then shows or hides it. Each row created by DataAdapter handles its own click. The
 * row's view id holds its position, which indexes datas to set the label text and close the popup.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class DropdownView extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Fixed option labels; index 0 is shown on the label when the view is created, and each row's
	 * position indexes this array.
	 */
	private String[] datas = {"全部下載", "直接閱讀", "章節閱讀", "章節下載"};
	private Button dropdownTxv, dropdownBtn;
	private ListView listView;
	private Context context;
	private PopupWindow popup;

	public DropdownView(Context context) {
		super(context);
		init(context);
	}
	public DropdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public DropdownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_dropdown, this, true);
		
		dropdownTxv = (Button)findViewById(R.id.dropdown_Txv);
		dropdownTxv.setBackgroundColor(Color.GRAY);
		dropdownTxv.setTextSize(20);
		dropdownTxv.setTextColor(Color.WHITE);
		dropdownTxv.setText(datas[0]);
		
		dropdownBtn = (Button)findViewById(R.id.dropdown_Btn);
		dropdownBtn.setBackgroundColor(Color.BLACK);
        dropdownBtn.setTextSize(20);
        dropdownBtn.setTextColor(Color.WHITE);

        listView = new ListView(context);
        // A cache color hint of 0 keeps the list background from being drawn dark while it scrolls
        // over the white background.
        listView.setCacheColorHint(0);
        listView.setAdapter(new DataAdapter());
        listView.setBackgroundColor(Color.WHITE);
        
        dropdownBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // The popup is created once, with this view's width at the first click; later size changes
        // are not applied to it.
        if (popup == null) {
            popup = new PopupWindow(listView, getWidth(), LayoutParams.WRAP_CONTENT);
        }
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            // Opens directly below this view with no offset; a second click on the button closes
            // it.
            popup.showAsDropDown(this, 0, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    	
    }
    
    private class DataAdapter extends BaseAdapter implements View.OnClickListener {
    	
    	@Override
        public int getCount() {
    		return datas.length;
        }
    	
    	@Override
        public Object getItem(int pos) {
    		return datas[pos];
        }
    	
    	@Override
        public long getItemId(int pos) {
    		return pos;
        }
    	
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView v = (TextView) convertView;
            if (v == null) {
                v = new TextView(context);
                // Right padding equals the button's width, read when the row is first built. For
                // example, in a 300 px popup with a 60 px button, the text centers in the left 240
                // px, under the label.
                v.setPadding(0, 20, dropdownBtn.getWidth(), 20);
                v.setTextSize(20);
                v.setTextColor(Color.GRAY);
                v.setGravity(Gravity.CENTER);
                // The row handles its own click, so a selection goes through DataAdapter.onClick.
                v.setOnClickListener(this);
                convertView = v;
            }
            // the view id carries the item position for onClick
            convertView.setId(pos);
            v.setText(datas[pos]);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
           // The id set in getView is the row position, so tapping row 2 shows datas[2] on the
           // label.
           dropdownTxv.setText(datas[v.getId()]);
           
        }
    	
    }

}
