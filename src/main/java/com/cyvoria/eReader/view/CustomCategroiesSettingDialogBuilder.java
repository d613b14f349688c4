/*
 * Shows a dialog that asks for a custom category name, creates that category through
 * BookShelfLogic and moves the given books into it. onCreate builds the inner form view and
 * attaches yesClick to its confirm button. The cancel button dismisses the dialog directly. A
 * blank or duplicate name keeps the dialog open. A new name updates each book's category in
 * BookDBManager and the downloaded-book records, then dismisses the dialog, shows a toast and
 * notifies the optional listener.
 */
package com.cyvoria.eReader.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.List;

@SuppressLint("ShowToast")
public class CustomCategroiesSettingDialogBuilder extends Dialog {
	
	CustomCategroiesSettingView mView;
	Context mContext;
	/**
	 * Ids of the books to move into the new category; when null, the category is still created but
	 * no book is reassigned.
	 */
	List<String> mBookList;
	CustomCategoriesDialogBuilder.setCustomCategoryListener mListener;
	
	public CustomCategroiesSettingDialogBuilder(Context context, int theme, List<String> booklist,
			CustomCategoriesDialogBuilder.setCustomCategoryListener listener) {
		super(context, theme);
		mContext = context;
		mBookList = booklist;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The form is built here, not in the constructor, so mView stays null until the dialog is
		// created; yesClick depends on it being set.
		mView = new CustomCategroiesSettingView(mContext);
		mView.setYesBtn(yesClick);
		setContentView(mView);
	}
	
	public View.OnClickListener yesClick = new View.OnClickListener(){
		public void onClick(View v) {
			String categoryName = mView.getSettingEditText();
			// The text is not trimmed, so a name of only spaces passes this check. An empty name
			// does nothing and the dialog stays open.
			if(categoryName.equals("")){
				return;
			}else{
				boolean isExist = BookShelfLogic.getInstance().checkCustomCategoryNameIsExist("", categoryName);
				// A duplicate name only shows the warning and leaves the dialog open so the user
				// can change the name.
				if(isExist){
					Toast toast =	 Toast.makeText(mContext, 
							mContext.getResources().getString(R.string.editmode_warning), Toast.LENGTH_LONG);
					toast.show();
				}else{
					
					String newIndex = BookShelfLogic.getInstance().createCustomCategory(categoryName);
					// If createCustomCategory returns null, no book is moved, but the dialog still
					// closes and reports the category as added.
					if(newIndex != null && mBookList != null){
						String setToCategoryId = String.valueOf(newIndex);
						// Each book's category id is written per current user first; the
						// downloaded-book records are then updated in one call with the whole
						// list.
						for (String bookid : mBookList) {
							BookDBManager.getInst().updateCustomCategoryId(bookid, 
									SystemManager.getInstance().getCurrentUser(), setToCategoryId);
						}
						BookShelfLogic.getInstance().updateOrInsertBookDownloaded(mBookList, setToCategoryId);
					}
					CustomCategroiesSettingDialogBuilder.this.dismiss();
					Toast.makeText(mContext, "已新增個人分類", Toast.LENGTH_SHORT).show();
					// mListener is only notified when the constructor was given a listener.
					if(mListener != null){
						mListener.onFinishedSetcategory();
					}
				}
			}
		}
	};
	
	class CustomCategroiesSettingView extends LinearLayout{
		
		EditText mSettingEdit;
		Button mCancelBtn;
		Button mYesBtn;
		public CustomCategroiesSettingView(Context context) {
			super(context);
			init();
		}
		
		private void init(){
			LayoutInflater li = LayoutInflater.from(getContext());
			li.inflate(R.layout.custom_categories_setting, this);
			mSettingEdit = (EditText)findViewById(R.id.custom_categories_setting_edit);
			mCancelBtn = (Button)findViewById(R.id.custom_categories_setting_cancel);
			mYesBtn = (Button)findViewById(R.id.custom_categories_setting_yes);
			// Cancel closes the outer dialog without creating anything or calling the listener.
			mCancelBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					CustomCategroiesSettingDialogBuilder.this.dismiss();
				}
			});
		}
		
		void setYesBtn(View.OnClickListener onclick){
			mYesBtn.setOnClickListener(onclick);
		}
		
		String getSettingEditText(){
			// Returns the raw text, which yesClick compares to "" to reject an empty name.
			return String.valueOf(mSettingEdit.getText());
		}
		
	}

}
