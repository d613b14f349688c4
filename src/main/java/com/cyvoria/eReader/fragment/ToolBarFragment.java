/*
 * Drives a bookshelf toolbar that toggles between cover and list display, opens package and
 * category filter popups, and hosts the edit-mode action bars. Settings arrive as fragment
 * arguments and are copied into fields when the view is first created. The host registers a
 * ToolBarAction through setToolBarAction and receives every user choice through it. Cursor loaders
 * are started only by switchTypeLoader; their results fill the two adapters, decide whether each
 * filter button shows, and select the "all" entry when nothing is selected. A first-use tip,
 * stored through BookShelfLogic, points in turn at the category filter, the package filter and the
 * edit button, advancing as each one is clicked.
 */
package com.cyvoria.eReader.fragment;

import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CategoryAdapter;
import com.cyvoria.eReader.adapter.PackageAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.view.QuickPopupView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * <h1><strong>A customized toolbar.</strong></h1><br/>
 * abstract toolbar to: <br/>
 * 1. switch book cover or list mode.<br/>
 * 2. book package filter.<br/>
 * 3. category filter.<br/>
 * 4. bring out edit mode buttons.<br/>
 * 
 * </p>
 * 
 */
public class ToolBarFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, PackageAdapter.PackageListener,
		CategoryAdapter.CategoryListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * the bookshelf mode cover/list
	 * 
	 */
	public static enum BOOKSHELF_MODE {
		/**
		 * READ_LATER is not part of the cover/list toggle: switchMode leaves it unchanged, and the
		 * view hides the mode button and both filter buttons for it.
		 */
		COVER, LIST, READ_LATER
	};

	/**
	 * the common toolbar type
	 * 
	 */
	public static enum TOOLBAR_TYPE {
		/**
		 * Chooses which loaders switchTypeLoader starts, which ViewFlipper child switchType shows
		 * and which cancel button cancelEditMode clicks.
		 */
		NONE, ALL, CATEGORY, SUBSCRPTION, DOWNLOAD, READ_LATER, IMPORT_BOOK
	};

	/**
	 * Argument bundle keys written by newInstance and read back once in onCreateView.
	 */
	private static final String KEY_MODE = "key_mode";
	private static final String KEY_TOOLBAR = "key_toolbar";
	private static final String KEY_PACKAGE = "key_package";
	private static final String KEY_CATEGORY = "key_category";
	
	public static final String TAG = ToolBarFragment.class.getSimpleName();

	/**
	 * Current display mode. It starts from the arguments and is then changed only by switchMode,
	 * so the toggle survives view recreation.
	 */
	private BOOKSHELF_MODE mode;
	private TOOLBAR_TYPE toolbBarType;

	/**
	 * Host callback. Most click paths and setEditModeBtnEnable call it without a null check, so it
	 * must be set before the user can interact.
	 */
	private ToolBarAction listener;

	/**
	 * the parent should implement this interface.
	 * 
	 */
	public static interface ToolBarAction {
		/** switch the book cover mode between list or grid. */
		public void switchToMode(BOOKSHELF_MODE mode);

		/** toggle the edit mode. */
		public void switchEditMode();

		/** selected a kind of category. */
		public void onCategoryClick(ShePair data);

		/** select a package */
		public void onPkgClick(ShePair userBookPkgData);

		/** delete a book. */
		public void delete();

		/** unsubscriptions. */
		public void unsubscription();

		/** set the category of the checked books. */
		public void setCategory();

		/** checked book count */
		public int getChkBookCount();
	}

	/**
	 * Assigned in refreshTipVisibility; its isShown state gates the edit tip.
	 */
	private Button editBtn;

	/**
	 * Both filters start at the "all" entry, marked by the id "-1" that setPackageFilter and
	 * setCategoryFilter test for.
	 */
	public static ToolBarFragment newInstance(BOOKSHELF_MODE mode, TOOLBAR_TYPE toolbBarType) {
		return newInstance(mode, toolbBarType, new ShePair("-1", BookShelfLogic.PKG_ALL),
				new ShePair("-1", BookShelfLogic.CATEGORY_ALL));
	}

	/**
	 * The enums are stored as Serializable and the pairs as Parcelable, so they can be restored
	 * after the fragment is recreated.
	 */
	public static ToolBarFragment newInstance(BOOKSHELF_MODE mode, TOOLBAR_TYPE toolbBarType, ShePair packgeData, ShePair categoryData) {
		ToolBarFragment tf = new ToolBarFragment();

		Bundle bundle = new Bundle();

		bundle.putSerializable(KEY_MODE, mode);

		bundle.putSerializable(KEY_TOOLBAR, toolbBarType);

		bundle.putParcelable(KEY_PACKAGE, packgeData);

		bundle.putParcelable(KEY_CATEGORY, categoryData);
		tf.setArguments(bundle);
		return tf;
	}

	public void setReadLaterMode() {
	}

	public void setToolBarAction(ToolBarAction listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reading the arguments here assumes a newInstance factory was used; a bare constructor
		// leaves getArguments null.
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle bundle = getArguments();
		// The arguments are read only while the fields are unset, so selections made at runtime
		// are kept when the view is recreated.
		if (mode == null) {
			mode = (BOOKSHELF_MODE) bundle.getSerializable(KEY_MODE);
		}
		if (toolbBarType == null) {
			toolbBarType = (TOOLBAR_TYPE) bundle.getSerializable(KEY_TOOLBAR);
		}
		if (packageData == null) {
			packageData = (ShePair) bundle.getParcelable(KEY_PACKAGE);
		}
		if (categoryData == null) {
			categoryData = (ShePair) bundle.getParcelable(KEY_CATEGORY);
		}

		// Both filter buttons start hidden and are shown only by onLoadFinished once a cursor
		// holds more than two rows.
		View view = inflater.inflate(R.layout.fragment_tool_bar, container, false);
		view.setOnTouchListener(this);

		// set button invisible.
		Button btnPackage = (Button) view.findViewById(R.id.tool_bar_filter_package);
		Button btnCategory = (Button) view.findViewById(R.id.tool_bar_filter_category);

		btnPackage.setVisibility(View.GONE);
		btnCategory.setVisibility(View.GONE);

		// The inflated view is passed in directly because getView() is still null during
		// onCreateView.
		refreshTipVisibility(view);
		return view;
	}

	/**
	 * Flips COVER to LIST or LIST to COVER and tells the host. The button then shows the icon of
	 * the other mode, the one a tap would switch to. In READ_LATER the mode stays unchanged but
	 * the host is still notified. Nothing happens without a view or a listener, although the log
	 * line still runs.
	 */
	private void switchMode() {
		if (getView() != null && listener != null) {
			View btnMode = getView().findViewById(R.id.tool_bar_mode);
			switch (mode) {
			case COVER:
				mode = BOOKSHELF_MODE.LIST;
				btnMode.setBackgroundResource(R.drawable.btn_cover_bg);
				break;

			case LIST:
				mode = BOOKSHELF_MODE.COVER;
				btnMode.setBackgroundResource(R.drawable.btn_list_bg);
				break;
			default:
				break;
			}

			listener.switchToMode(mode);
		}

		Log.v(TAG, "switch to mode:" + mode);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Listeners are attached here rather than in onCreateView because every click is routed
		// through the single onClick dispatcher.
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.tool_bar_mode).setOnClickListener(this);
		view.findViewById(R.id.tool_bar_edit).setOnClickListener(this);

		view.findViewById(R.id.tool_bar_filter_package).setOnClickListener(this);
		view.findViewById(R.id.tool_bar_filter_category).setOnClickListener(this);

		view.findViewById(R.id.tool_bar_cancel_category).setOnClickListener(this);
		view.findViewById(R.id.tool_bar_cancel_sub).setOnClickListener(this);

		view.findViewById(R.id.tool_bar_del_book).setOnClickListener(this);
		view.findViewById(R.id.tool_bar_unsubscription).setOnClickListener(this);
		view.findViewById(R.id.tool_bar_set_category).setOnClickListener(this);
		view.findViewById(R.id.relativeLayout).setOnClickListener(this);

		View btnMode = view.findViewById(R.id.tool_bar_mode);

		// Same icon rule as switchMode: COVER shows the list icon and LIST shows the cover icon.
		switch (mode) {
		case COVER:
			btnMode.setBackgroundResource(R.drawable.btn_list_bg);
			break;

		case LIST:
			btnMode.setBackgroundResource(R.drawable.btn_cover_bg);
			break;
		case READ_LATER:
			// hide the mode button.
			btnMode.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// The adapters start with no cursor and are kept across view recreation. Cursors are
		// supplied later by onLoadFinished.
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter(view.getContext(), null, false);
		}
		if (packageAdapger == null) {
			packageAdapger = new PackageAdapter(view.getContext(), null, false);
		}

		// The selection is restored before any cursor arrives, so onLoadFinished finds a selected
		// entry and does not reset it to "all".
		categoryAdapter.setSelected(categoryData);
		packageAdapger.setSelected(packageData);

		categoryAdapter.setCategoryListener(this);
		packageAdapger.setPackageListener(this);

		// set filter data
		setPackageFilter(packageData);
		setCategoryFilter(categoryData);
		switch (toolbBarType) {
		case ALL:
			getView().findViewById(R.id.tool_bar_edit).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the chosen package name on the button. The "all" entry (first == "-1") gets a grey
	 * transparent style with a fixed dark text colour. Any other entry gets a blue background and
	 * a state-dependent text colour parsed from an XML resource.
	 */
	private void setPackageFilter(ShePair packageData) {
		// if pkg_all
		Button btnPackage = (Button) getView().findViewById(R.id.tool_bar_filter_package);
		btnPackage.setText(packageData.second);

		if ("-1".equals(packageData.first)) {
			// grey btn
			btnPackage.setBackgroundResource(R.drawable.tool_bar_transparent_btn);
			btnPackage.setTextColor(Color.parseColor("#333333"));
		} else {
			// blue btn
			btnPackage.setBackgroundResource(R.drawable.tool_bar_blue_btn);

			// The parser is closed in finally so it is released even when parsing throws. A parse
			// failure leaves the text colour as it was.
			XmlResourceParser xrp = getResources().getXml(R.drawable.tool_bar_btn_text);
			ColorStateList csl;
			try {
				csl = ColorStateList.createFromXml(getResources(), xrp);
				btnPackage.setTextColor(csl);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				xrp.close();
			}
		}
	}

	/**
	 * Same styling rule as setPackageFilter, applied to the category button.
	 */
	private void setCategoryFilter(ShePair categoryData) {
		// if category_all
		Button btnCategory = (Button) getView().findViewById(R.id.tool_bar_filter_category);
		btnCategory.setText(categoryData.second);
		if ("-1".equals(categoryData.first)) {
			// grey btn
			btnCategory.setBackgroundResource(R.drawable.tool_bar_transparent_btn);
			btnCategory.setTextColor(Color.parseColor("#333333"));
		} else {
			// blue btn
			btnCategory.setBackgroundResource(R.drawable.tool_bar_blue_btn);
			btnCategory.setBackgroundResource(R.drawable.tool_bar_blue_btn);
			XmlResourceParser xrp = getResources().getXml(R.drawable.tool_bar_btn_text);
			ColorStateList csl;
			try {
				csl = ColorStateList.createFromXml(getResources(), xrp);
				btnCategory.setTextColor(csl);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				xrp.close();
			}
		}
	}

	/**
	 * Starts the loaders for the current type. restartLoader discards any earlier loader with the
	 * same id, so changed inputs such as customCategoryId or the download order take effect.
	 * SUBSCRPTION loads categories only. NONE, READ_LATER and IMPORT_BOOK start nothing.
	 */
	public void switchTypeLoader() {
		switch (toolbBarType) {
		case ALL:
			getLoaderManager().restartLoader(ID_CATEGORY_CLOUD, null, this);
			getLoaderManager().restartLoader(ID_PACKAGE_CLOUD, null, this);

			getView().findViewById(R.id.tool_bar_edit).setVisibility(View.GONE);
			break;

		case CATEGORY:
			getLoaderManager().restartLoader(ID_CATEGORY_CUSTOM, null, this);
			getLoaderManager().restartLoader(ID_PACKAGE_CUSTOM, null, this);
			break;

		case SUBSCRPTION:
			getLoaderManager().restartLoader(ID_CATEGORY_SUB, null, this);
			break;
		case DOWNLOAD:
			getLoaderManager().restartLoader(ID_CATEGORY_DOWNLOAD, null, this);
			getLoaderManager().restartLoader(ID_PACKAGE_DOWNLOAD, null, this);
			break;
		default:
			break;
		}
	}

	/**
	 * Re-applies the stored type. The overload below applies a given type without storing it.
	 */
	public void switchType() {
		switchType(this.toolbBarType);
	}

	/**
	 * Picks the ViewFlipper child: 0 for NONE, 2 for SUBSCRPTION and 1 for every other type. All
	 * types except NONE hide the tip strip. Nothing happens before the view exists.
	 */
	public void switchType(TOOLBAR_TYPE type) {
		if (getView() != null) {
			ViewFlipper viewFlipper = (ViewFlipper) getView().findViewById(R.id.tool_bar_viewflipper);
			switch (type) {
			case NONE:
				viewFlipper.setDisplayedChild(0);

				// NONE shows the tips again, since the tip strip may have been hidden by an
				// edit-mode switch.
				refreshTipVisibility(getView());
				break;
			case ALL:
				getView().findViewById(R.id.tool_bar_del_book).setVisibility(View.GONE);
				viewFlipper.setDisplayedChild(1);
				getView().findViewById(R.id.tip_text_layout).setVisibility(View.GONE);
				getView().findViewById(R.id.tool_bar_edit).setVisibility(View.GONE);

				break;

			case CATEGORY:
				getView().findViewById(R.id.tool_bar_del_book).setVisibility(View.VISIBLE);
				viewFlipper.setDisplayedChild(1);
				getView().findViewById(R.id.tip_text_layout).setVisibility(View.GONE);
				break;

			case SUBSCRPTION:
				viewFlipper.setDisplayedChild(2);
				getView().findViewById(R.id.tip_text_layout).setVisibility(View.GONE);
				break;

			case DOWNLOAD:
				getView().findViewById(R.id.tool_bar_del_book).setVisibility(View.VISIBLE);
				// DOWNLOAD and IMPORT_BOOK enable their buttons from the host's checked-book count
				// right away, so a listener must already be set.
				setEditModeBtnEnable();
				viewFlipper.setDisplayedChild(1);
				getView().findViewById(R.id.tip_text_layout).setVisibility(View.GONE);
				break;
			case READ_LATER:
				getView().findViewById(R.id.tool_bar_del_book).setVisibility(View.VISIBLE);
				viewFlipper.setDisplayedChild(1);
				getView().findViewById(R.id.tip_text_layout).setVisibility(View.GONE);
				getView().findViewById(R.id.tool_bar_set_category).setVisibility(View.GONE);
				break;
			case IMPORT_BOOK:
				getView().findViewById(R.id.tool_bar_del_book).setVisibility(View.VISIBLE);
				setEditModeBtnEnable();
				viewFlipper.setDisplayedChild(1);
				getView().findViewById(R.id.tip_text_layout).setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Both edit buttons are enabled only when at least one book is checked. For example, a count
	 * of 0 disables both and a count of 3 enables both.
	 */
	public void setEditModeBtnEnable() {
		boolean isCategoryBtnEnable = false;
		boolean isDelBtnEnable = false;
		int chkCount = listener.getChkBookCount();
		if (chkCount > 0) {
			isCategoryBtnEnable = true;
			isDelBtnEnable = true;
		}

		getView().findViewById(R.id.tool_bar_set_category).setEnabled(isCategoryBtnEnable);
		getView().findViewById(R.id.tool_bar_del_book).setEnabled(isDelBtnEnable);
	}

	@Override
	public void onClick(View v) {
		// The view id decides the branch. Each filter and edit click first advances the first-use
		// tip when it is the current step.
		int id = v.getId();

		if (id == R.id.tool_bar_mode) {
			switchMode();
		} else if (id == R.id.tool_bar_edit) {

			if ("TIP_PACKAGE".equals(BookShelfLogic.getInstance().loadBookshelfTip())) {
				BookShelfLogic.getInstance().saveBookshelfTip("TIP_EDIT");
				refreshTipVisibility(getView());
			}

			// Editing subscriptions needs network access; without it the click does nothing here.
			if (TOOLBAR_TYPE.SUBSCRPTION.equals(toolbBarType)) {
				// subscription editing requires network
				if (SystemManager.checkNetWorkState(v.getContext())) {
					listener.switchEditMode();
				}
			} else {
				listener.switchEditMode();
			}

		} else if (id == R.id.tool_bar_filter_package) {
			if ("TIP_CATEGORY".equals(BookShelfLogic.getInstance().loadBookshelfTip())) {
				BookShelfLogic.getInstance().saveBookshelfTip("TIP_PACKAGE");
				refreshTipVisibility(getView());
			}
			// A visible earlier popup is dismissed before a new one replaces the field, so it is
			// not left showing.
			if (popoutView != null && popoutView.isShowing()) {
				popoutView.dismiss();
			}
			// The popup height is sized by the number of adapter rows and capped by
			// getPopviewHeight.
			popoutView = new QuickPopupView(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL,
					QuickPopupView.QuickPositionPriority.UP, true, getPopviewWidth(),
					getPopviewHeight(packageAdapger.getCount()));

			View view = LayoutInflater.from(v.getContext()).inflate(R.layout.pkg_layout, null);

			ListView packageList = (ListView) view.findViewById(R.id.package_list);
			packageList.setAdapter(packageAdapger);
			packageList.setOverScrollMode(View.OVER_SCROLL_NEVER);

			popoutView.setArrowDownImageResource(R.drawable.arrow_down_1);
			popoutView.setRootView(view);
			popoutView.setOutsideTouchable(true);
			popoutView.setFocusable(true);
			popoutView.showAt(v, QuickPopupView.QuickPosition.TOP);
		} else if (id == R.id.tool_bar_filter_category) {

			if ("TIP_NONE".equals(BookShelfLogic.getInstance().loadBookshelfTip())) {
				BookShelfLogic.getInstance().saveBookshelfTip("TIP_CATEGORY");
				refreshTipVisibility(getView());
			}
			popoutView = new QuickPopupView(v.getContext(), QuickPopupView.QuickOrientation.VERTICAL,
					QuickPopupView.QuickPositionPriority.UP, true, getPopviewWidth(),
					getPopviewHeight(categoryAdapter.getCount()));

			View view = LayoutInflater.from(v.getContext()).inflate(R.layout.category_layout, null);

			ListView categoryList = (ListView) view.findViewById(R.id.category_list);
			categoryList.setAdapter(categoryAdapter);
			categoryList.setOverScrollMode(View.OVER_SCROLL_NEVER);

			popoutView.setArrowDownImageResource(R.drawable.arrow_down_1);
			popoutView.setRootView(view);
			popoutView.setOutsideTouchable(true);
			popoutView.setFocusable(true);
			popoutView.showAt(v, QuickPopupView.QuickPosition.TOP);
		} else if (id == R.id.tool_bar_cancel_category) {
			listener.switchEditMode();
		} else if (id == R.id.tool_bar_set_category) {
			// Assigning a category requires a signed-in user; otherwise only a toast is shown.
			if (PersonalLogic.getInstance().isLogin()) {
				listener.setCategory();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.tool_bar_cancel_sub) {
			listener.switchEditMode();
		} else if (id == R.id.tool_bar_unsubscription) {
			listener.unsubscription();
		} else if (id == R.id.tool_bar_del_book) {
			listener.delete();
		}
	}

	/**
	 * Returns the row height times the row count, plus padding on both sides, plus 15 dp, capped
	 * at 300 dp (350 dp on a pad). For example, with 48 px rows, 5 rows and 8 px padding, the
	 * total is 240 + 16 + 15 dp in pixels, unless that exceeds the cap.
	 */
	private int getPopviewHeight(int actionCount) {
		int actionsHeight = HBApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height) * actionCount;

		int paddingHeight = HBApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.popview_padding) * 2;

		int totalHeight = actionsHeight + paddingHeight + SystemManager.getInstance().convertDpToPixel(15);

		int defaultHeight;

		if (SystemManager.getInstance().isPad())
			defaultHeight = SystemManager.getInstance().convertDpToPixel(350);
		else
			defaultHeight = SystemManager.getInstance().convertDpToPixel(300);

		int height;
		if (totalHeight > defaultHeight)
			height = defaultHeight;
		else
			height = totalHeight;

		return height;
	}

	/**
	 * Fixed popup width: 200 dp on a pad and 160 dp otherwise.
	 */
	private int getPopviewWidth() {

		int width;

		if (SystemManager.getInstance().isPad())
			width = SystemManager.getInstance().convertDpToPixel(200);
		else
			width = SystemManager.getInstance().convertDpToPixel(160);

		return width;
	}

	/**
	 * Leaves edit mode by simulating a click on the matching cancel button, so it follows the same
	 * onClick path to switchEditMode. NONE does nothing.
	 */
	public void cancelEditMode() {
		switch (toolbBarType) {
		case ALL:
			getView().findViewById(R.id.tool_bar_cancel_category).performClick();
			break;

		case CATEGORY:
			getView().findViewById(R.id.tool_bar_cancel_category).performClick();
			break;

		case SUBSCRPTION:
			getView().findViewById(R.id.tool_bar_cancel_sub).performClick();
			break;
		case DOWNLOAD:

			getView().findViewById(R.id.tool_bar_cancel_category).performClick();
			break;
		case READ_LATER:
			getView().findViewById(R.id.tool_bar_cancel_category).performClick();
			break;
		case IMPORT_BOOK:
			getView().findViewById(R.id.tool_bar_cancel_category).performClick();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so clicks and the views beneath still
		// receive it.
		return false;
	}

	/**
	 * Loader ids must stay distinct, because both loader families share one LoaderManager and
	 * onLoadFinished dispatches on the id.
	 */
	public static final int ID_CATEGORY_CLOUD = 1;
	public static final int ID_CATEGORY_SUB = 2;
	public static final int ID_CATEGORY_DOWNLOAD = 3;
	public static final int ID_CATEGORY_CUSTOM = 4;

	public static final int ID_PACKAGE_CLOUD = 5;
	public static final int ID_PACKAGE_DOWNLOAD = 6;
	public static final int ID_PACKAGE_CUSTOM = 7;

	private PackageAdapter packageAdapger;

	private CategoryAdapter categoryAdapter;

	private ShePair packageData;

	private ShePair categoryData;

	/**
	 * Passed to both custom loaders; set it before switchTypeLoader so a CATEGORY restart uses it.
	 */
	private String customCategoryId;

	/**
	 * The most recently opened filter popup; both selection callbacks dismiss it.
	 */
	QuickPopupView popoutView;

	@Override
	public void onPackageClick(ShePair packageData) {
		if (popoutView != null && popoutView.isShowing()) {
			popoutView.dismiss();
		}
		listener.onPkgClick(packageData);
		this.packageData = packageData;
		setPackageFilter(packageData);
		packageAdapger.setSelected(packageData);
	}

	@Override
	public void onCategoryClick(ShePair categoryData) {
		if (popoutView != null && popoutView.isShowing()) {
			popoutView.dismiss();
		}
		listener.onCategoryClick(categoryData);
		this.categoryData = categoryData;
		setCategoryFilter(categoryData);
		categoryAdapter.setSelected(categoryData);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		Log.d("", "ToolBarFragment onCreateLoader..." + id);
		switch (id) {
		// category
		case ID_CATEGORY_CLOUD:
			loader = BookShelfLogic.getInstance().getCloudFilterCategoriesLoader("-1");
			break;

		case ID_CATEGORY_SUB:
			loader = BookShelfLogic.getInstance().getSubFilterCategoriesLoader();
			break;
		case ID_CATEGORY_DOWNLOAD:
			loader = BookShelfLogic.getInstance().getDownloadFilterCategoriesLoader("-1", getDownloadOrder());
			break;
		case ID_CATEGORY_CUSTOM:
			loader = BookShelfLogic.getInstance().getCustomFilterCategoryLoader("-1", customCategoryId);
			break;

		// package
		case ID_PACKAGE_CLOUD:
			loader = BookShelfLogic.getInstance().getCloudPackageFilterLoader("-1");
			break;
		case ID_PACKAGE_DOWNLOAD:
			loader = BookShelfLogic.getInstance().getDownloadPackageFilterLoader("-1", getDownloadOrder());
			break;
		case ID_PACKAGE_CUSTOM:
			loader = BookShelfLogic.getInstance().getCustomPackageFilterLoader("-1", customCategoryId);
			break;
		}
		return loader;
	}

	/**
	 * Turns the user's last local sort into a flag: "0" when it ends with DOWNLOAD_TIME and "1"
	 * otherwise.
	 */
	private String getDownloadOrder() {
		String order = PersonalLogic.getInstance().getLastLocalOrder();
		if (order.endsWith(BookShelfLogic.DOWNLOAD_TIME)) {
			order = "0";
		} else {
			order = "1";
		}
		return order;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Category and package results are handled symmetrically. Each swaps the cursor into its
		// adapter, then decides whether its filter button is shown.
		switch (loader.getId()) {
		case ID_CATEGORY_CLOUD:
		case ID_CATEGORY_SUB:
		case ID_CATEGORY_DOWNLOAD:
		case ID_CATEGORY_CUSTOM:
			if (categoryAdapter != null) {
				categoryAdapter.swapCursor(cursor);

				Button btnCategory = (Button) getView().findViewById(R.id.tool_bar_filter_category);
				// The button is shown only for more than two rows outside READ_LATER. For example,
				// a cursor with 2 rows hides it and one with 3 shows it.
				if (cursor != null && cursor.getCount() > 2 && mode != BOOKSHELF_MODE.READ_LATER) {
					btnCategory.setVisibility(View.VISIBLE);
				} else {
					btnCategory.setVisibility(View.GONE);
				}

				// With no selection yet, the "all" entry is applied through onCategoryClick, so
				// the host is notified as well.
				if (categoryAdapter.getSelected() == null) {
					ShePair categoryAll = new ShePair("-1", BookShelfLogic.CATEGORY_ALL);
					onCategoryClick(categoryAll);
				}
				
				// The tip is re-evaluated because tips are drawn only next to visible filter
				// buttons.
				refreshTipVisibility(getView());
			}
			break;
		case ID_PACKAGE_CLOUD:
		case ID_PACKAGE_DOWNLOAD:
		case ID_PACKAGE_CUSTOM:
			if (packageAdapger != null) {
				packageAdapger.swapCursor(cursor);

				Button btnPackage = (Button) getView().findViewById(R.id.tool_bar_filter_package);
				if (cursor != null && cursor.getCount() > 2 && mode != BOOKSHELF_MODE.READ_LATER) {
					btnPackage.setVisibility(View.VISIBLE);
				} else {
					btnPackage.setVisibility(View.GONE);
				}

				if (packageAdapger.getSelected() == null) {
					ShePair packageAll = new ShePair("-1", BookShelfLogic.PKG_ALL);
					onPackageClick(packageAll);
				}
				
				refreshTipVisibility(getView());
			}
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursors so the adapters stop using data the loader is about to release.
		switch (loader.getId()) {
		case ID_CATEGORY_CLOUD:
		case ID_CATEGORY_SUB:
		case ID_CATEGORY_DOWNLOAD:
		case ID_CATEGORY_CUSTOM:
			if (categoryAdapter != null) {
				categoryAdapter.swapCursor(null);
			}
			break;
		case ID_PACKAGE_CLOUD:
		case ID_PACKAGE_DOWNLOAD:
		case ID_PACKAGE_CUSTOM:
			if (packageAdapger != null) {
				packageAdapger.swapCursor(null);
			}
			break;
		}
	}

	public void setcustomCategoryId(String customCategoryId) {
		this.customCategoryId = customCategoryId;
	}

	public String getcustomCategoryId() {
		return customCategoryId;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	private ImageView packageIv;
	private ImageView categoryIv;
	private ImageView editIv;
	/**
	 * Hides every tip, then shows at most one, chosen by the stored step. TIP_NONE points at the
	 * category filter, TIP_CATEGORY at the package filter, and TIP_PACKAGE at the edit button.
	 * Each step needs its target to be visible, and the last one also needs a signed-in user. The
	 * onClick handlers advance the step: TIP_NONE to TIP_CATEGORY, then TIP_PACKAGE, then
	 * TIP_EDIT. From TIP_EDIT onward the tip strip is hidden. In READ_LATER no tip is shown, but
	 * the strip is left visible.
	 */
	public synchronized void refreshTipVisibility(View view) {

		View tipPackage = view.findViewById(R.id.tip_package);
		packageIv = (ImageView) view.findViewById(R.id.package_tip_iv);
		View tipCategory = view.findViewById(R.id.tip_category);
		categoryIv = (ImageView) view.findViewById(R.id.category_tip_iv);
		View tipEdit = view.findViewById(R.id.tip_edit);
		editIv = (ImageView) view.findViewById(R.id.edit_tip_iv);
		editBtn = (Button) view.findViewById(R.id.tool_bar_edit);
		View layout = view.findViewById(R.id.tip_text_layout);

		tipPackage.setVisibility(View.GONE);
		packageIv.setVisibility(View.GONE);
		tipCategory.setVisibility(View.GONE);
		categoryIv.setVisibility(View.GONE);
		tipEdit.setVisibility(View.GONE);
		editIv.setVisibility(View.GONE);
		// The strip is made visible first; only the final else branch hides it again.
		layout.setVisibility(View.VISIBLE);

		String lastTip = BookShelfLogic.getInstance().loadBookshelfTip();

		if (mode != BOOKSHELF_MODE.READ_LATER) {
			if ("TIP_NONE".equals(lastTip)) {
				View btnCategory = view.findViewById(R.id.tool_bar_filter_category);
				if (btnCategory.getVisibility() == View.VISIBLE) {
					tipCategory.setVisibility(View.VISIBLE);
					categoryIv.setVisibility(View.VISIBLE);

					// The animation is started in a posted Runnable, after the background drawable
					// has been attached to the view.
					categoryIv.setBackgroundResource(R.drawable.tip_animation);
					
					categoryIv.post(new Runnable() {
						public void run() {
							((AnimationDrawable) categoryIv.getBackground()).start();
						}
					});
				}

			} else if ("TIP_CATEGORY".equals(lastTip)) {

				View btnPackage = view.findViewById(R.id.tool_bar_filter_package);
				if (btnPackage.getVisibility() == View.VISIBLE) {
					tipPackage.setVisibility(View.VISIBLE);
					packageIv.setVisibility(View.VISIBLE);

					// Clears the previous step's animated background so only one animation
					// remains.
					categoryIv.setBackgroundColor(Color.TRANSPARENT);
					packageIv.setBackgroundResource(R.drawable.tip_animation);
					
					packageIv.post(new Runnable() {
						public void run() {
							((AnimationDrawable) packageIv.getBackground()).start();
						}
					});
				}

			} else if ("TIP_PACKAGE".equals(lastTip) && PersonalLogic.getInstance().isLogin() && editBtn.isShown()) {
				tipEdit.setVisibility(View.VISIBLE);
				editIv.setVisibility(View.VISIBLE);

				packageIv.setBackgroundColor(Color.TRANSPARENT);
				
				editIv.setBackgroundResource(R.drawable.tip_animation);
				editIv.post(new Runnable() {
					public void run() {
						((AnimationDrawable) editIv.getBackground()).start();
					}
				});

			} else {
				// Reached when no step applies, for example once the stored step is TIP_EDIT or a
				// target button is hidden.
				layout.setVisibility(View.GONE);
			}
		}

	}
}
