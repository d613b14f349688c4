/*
 * Lets the user assign a list of books to one of the current user's custom categories, take them
 * out of any category, or open the category settings dialog. onCreate builds the view and an
 * adapter that loads the categories from BookShelfLogic into maps, then wires three handlers.
 * Finish writes the checked category for every book, and remove clears the category in both the
 * book database and the shelf logic. Setting replaces this dialog with a
 * CustomCategroiesSettingDialogBuilder carrying the same books and listener. Finish and remove
 * both dismiss the dialog and then notify setCustomCategoryListener when one is set.
 */
package com.cyvoria.eReader.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomCategoriesDialogBuilder extends Dialog {

	Context mContext;
	/**
	 * Kept so settingClick can give the settings dialog the same dismiss listener.
	 */
	OnDismissListener osDissmissListener;
	public interface setCustomCategoryListener{
		public void onFinishedSetcategory();
	}
	
	public void setListener(setCustomCategoryListener listener){
		mListener=listener;
	}
	
	setCustomCategoryListener mListener;
	List<String> mBookList;
	CustomCategoriesAdapter mAdapter;
	CustomCategoriesView mView;
    String mBookID;
    String mPublishTime;
    /**
     * The category written on finish, copied from the adapter's checked id at click time.
     */
    String setToCategoryId = "";
    /**
     * When false, the row for removing books from their category is hidden.
     */
    private boolean displayUnClassifyDir=true;
    
	public CustomCategoriesDialogBuilder(Context context, int theme,
			List<String> booklist,boolean displayUnClassifyDir,String customCategoryId,setCustomCategoryListener listener) {
		// Chains to the three-argument constructor, then applies the option; customCategoryId
		// becomes the preselected category.
		this(context, theme, booklist);
		this.displayUnClassifyDir=displayUnClassifyDir;
		mListener=listener;
		this.customCategoryId=customCategoryId;
	}
	
	/**
	 * The category checked when the list first shows; when null, the adapter checks the first
	 * category it reads.
	 */
	String customCategoryId;
	
	public CustomCategoriesDialogBuilder(Context context, int theme,
			List<String> booklist,boolean displayUnClassifyDir) {
		this(context, theme, booklist);
		this.displayUnClassifyDir=displayUnClassifyDir;
	}
	
	/**
	 * Base constructor: displayUnClassifyDir keeps its default of true, and no listener or
	 * preselected category is set.
	 */
	public CustomCategoriesDialogBuilder(Context context, int theme,
			List<String> booklist) {
		super(context, theme);
		this.mContext = context;

		this.mBookList = booklist;

	}

	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		// Records the listener before passing it on, so a later settings dialog can reuse it.
		this.osDissmissListener = listener;
		super.setOnDismissListener(listener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mView = new CustomCategoriesView(mContext);
		// The adapter is loaded before setCustomCategoriesList, which reads its count to disable
		// finish when there are no categories.
		mAdapter = new CustomCategoriesAdapter(mContext);
		mView.setCustomCategoriesList(mAdapter);
		mView.setCustomCategoriesSetting(this.settingClick);
		mView.setCategoryRemoveClick(this.removeClick);
		mView.setFinishBtn(this.finishClick);
		
		if(!displayUnClassifyDir){
			mView.setCategoryRemoveVisibility(View.GONE);
		}
		setContentView(mView);
	}


	public View.OnClickListener finishClick = new View.OnClickListener() {
		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v) {
			// checkedId is null only when no id was preselected and no category row was read.
			setToCategoryId = mAdapter.checkedId;
			if (setToCategoryId == null) {
				//LENGTH_SHORT = 0,     LENGTH_LONG = 1;
				Toast.makeText(getContext(),"請勾選要設定的書籍", Toast.LENGTH_SHORT).show();

			} else {
			
				// Assigns every book in mBookList to the chosen category in one call.
				BookShelfLogic.getInstance().updateOrInsertBookDownloaded(mBookList, setToCategoryId);
				dismiss();
				Toast.makeText(getContext(),"已加入個人分類", Toast.LENGTH_SHORT).show();
				if(mListener!=null)
					mListener.onFinishedSetcategory();
			}
		}
	};
	

	public View.OnClickListener removeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Clears the category per book in the database for the current user, then clears it
			// for the whole list through BookShelfLogic.
			for(String bookid:mBookList)
				BookDBManager.getInst().updateCustomCategoryId(bookid, SystemManager.getInstance().getCurrentUser(), null);
			BookShelfLogic.getInstance().updateOrInsertBookDownloaded(mBookList, null);
			dismiss();
			// A confirmation follows; it appears only when the context is a FragmentActivity.
			CustomCategoriesDialogBuilder.createMovedDialog(getContext(), getContext().getString(R.string.moved_out_category));
			if(mListener!=null)
				mListener.onFinishedSetcategory();
		}
	};
	
	
	public View.OnClickListener settingClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The settings dialog receives the same books and completion listener as this one.
			CustomCategroiesSettingDialogBuilder setCategories = new CustomCategroiesSettingDialogBuilder(
					mContext, com.cyvoria.eReader.R.style.ShelfBookInfoDialog,
					mBookList,mListener);
			setCategories.show();
			setCategories.setOnDismissListener(osDissmissListener);
			// This dialog is dismissed after the new one is shown, so its own dismiss listener
			// fires while the settings dialog is open.
			dismiss();
		}
	};

	class CustomCategoriesView extends LinearLayout {

		ListView mCustomCategoriesList;
		Button mCancelBtn;
		Button mFinishBtn;

		LinearLayout mCategorySetting, mCategoryRemove;

		public CustomCategoriesView(Context context) {
			super(context);
			init();

		}

		private void init() {
			LayoutInflater li = LayoutInflater.from(getContext());
			li.inflate(R.layout.custom_categories, this);
			mCustomCategoriesList = (ListView) findViewById(R.id.custom_categories_list);
			mCancelBtn = (Button) findViewById(R.id.custom_categories_cancel);
			mFinishBtn = (Button) findViewById(R.id.custom_categories_finish);

			mCategorySetting = (LinearLayout) findViewById(R.id.custom_categories_setting);
			mCategoryRemove = (LinearLayout) findViewById(R.id.custom_categories_remove);

			mCancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		public void setFinishBtn(View.OnClickListener onclick) {
			mFinishBtn.setOnClickListener(onclick);

		}

		/**
		 * With no categories, the finish button stays disabled and gray.
		 */
		public void setCustomCategoriesList(ListAdapter adapter) {
			mCustomCategoriesList.setAdapter(adapter);
			if (adapter.getCount() == 0) {
				mFinishBtn.setEnabled(false);
				mFinishBtn.setTextColor(Color.GRAY);
			}

		}

		public void setCustomCategoriesSetting(View.OnClickListener onclick) {
			mCategorySetting.setOnClickListener(onclick);
		}
		
		public void setCategoryRemoveClick(View.OnClickListener onclick) {
			mCategoryRemove.setOnClickListener(onclick);
		}
		
		public void setCategoryRemoveVisibility(int v) {
			mCategoryRemove.setVisibility(v);
		}
	}

	class CustomCategoriesAdapter extends BaseAdapter {
		List<Map<String, Object>> mCategoriesData;
		private LayoutInflater mInflater;

		public String checkedId;

		public CustomCategoriesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// Reads the outer customCategoryId, so it must be set before onCreate builds the
			// adapter; the constructors set it.
			checkedId = customCategoryId;
			init();
		}

		void init() {
			mCategoriesData = new ArrayList<Map<String, Object>>();
			Cursor cursor =BookShelfLogic.getInstance().getCustomCategory(SystemManager.getInstance().getCurrentUser());
			
			// A null cursor leaves the list empty and checkedId unchanged.
			if(cursor!=null){
				if (cursor.moveToFirst()) {
					int totalCount = cursor.getCount();
					for (int i = 0; i < totalCount; i++) {
						// The first row's id is taken only when nothing was preselected.
						if(i==0&&checkedId==null)
							checkedId = cursor.getString(cursor.getColumnIndexOrThrow("customCategoryId"));
						Map<String, Object> map = new HashMap<String, Object>();
						// The map key is spelled customcategoryId, while the column is
						// customCategoryId; getView and the row click read the map key.
						map.put("customcategoryId", cursor.getString(cursor.getColumnIndexOrThrow("customCategoryId")));
						map.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
						mCategoriesData.add(map);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			
		}

		@Override
		public int getCount() {
			return mCategoriesData.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read mCategoriesData by position directly, so getItem and getItemId return
			// fixed values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.custom_categories_item, null);

			TextView title = (TextView) view
					.findViewById(R.id.custom_categories_item_title);
			final ImageView mCheckImg = (ImageView) view
					.findViewById(R.id.custom_categories_item_img);

			title.setText(mCategoriesData.get(pos).get("name").toString());
			mCheckImg.setVisibility(View.GONE);
			// Only a row whose id matches checkedId shows the check image; the others keep it
			// hidden.
			if (checkedId.equals(mCategoriesData.get(pos).get("customcategoryId").toString()))
				mCheckImg.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a row makes it the checked category, and redrawing the list moves
					// the check mark to it.
					checkedId = mCategoriesData.get(pos).get("customcategoryId").toString();
					refreshList();
				}
			});

			return view;
		}


		void refreshList() {
			notifyDataSetChanged();
		}
	}

 	/**
 	 * Shows a non-cancelable dialog fragment titled with the message, with an OK button that
 	 * dismisses it; the fragment is tagged with this class's simple name and is not shown unless
 	 * the context is a FragmentActivity.
 	 */
 	public static void createMovedDialog(Context context, String message) {
		final KollectDialogFragment dialogFragment=KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		dialogFragment.setTitle(message);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(context.getString(R.string.reader_button_ok), new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialogFragment.dismiss();
			}
		});
		if(context instanceof FragmentActivity)
			dialogFragment.show(((FragmentActivity)context).getSupportFragmentManager(), CustomCategoriesDialogBuilder.class.getSimpleName());
	}
}
