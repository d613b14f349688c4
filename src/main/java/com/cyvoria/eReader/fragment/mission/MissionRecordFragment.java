/*
 * Shows the user's mission exchange records as three tabbed categories (points, exchanges,
 * coupons) over one shared ListView, backed by a cursor loader per category. onCreateView restores
 * the last chosen category from user preferences, builds the views, starts that category's loader
 * and asks SyncDataLogic for the records of all types. Each loaded cursor passes through
 * onLoadFinished into flashListByCursor, which either fills the adapter or shows the empty layout
 * with a loading spinner. Changing pages restarts the matching loader and saves the new category,
 * and mCurrentCategoryId is the shared state that loader results and swipe-refresh broadcasts are
 * checked against.
 */
package com.cyvoria.eReader.fragment.mission;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.adapter.MissionExchangeRecordAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchangeRecord;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MissionRecordFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Loader ids map one-to-one onto the category ids below (0 to point, 1 to exchange, 2 to
   * coupon); onCreateLoader, initLoader and restartLoader each switch on this pairing.
   */
  private final int MISSIONRECORD_LOADER_ID_POINT = 0;
  private final int MISSIONRECORD_LOADER_ID_EXCHANGE = 1;
  private final int MISSIONRECORD_LOADER_ID_COUPON = 2;
  /**
   * Category ids are strings because they are saved in user preferences and handed to the adapter
   * and to BookShelfLogic; they are always compared with equals.
   */
  public static final String MISSIONRECORD_CATEGORY_ID_POINT = "0";
  public static final String MISSIONRECORD_CATEGORY_ID_EXCHANGE = "1";
  public static final String MISSIONRECORD_CATEGORY_ID_COUPON = "2";

  /** 分類名稱列表 */
  private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
  /** 目前選擇的分類Id */
  private String mCurrentCategoryId = MISSIONRECORD_CATEGORY_ID_POINT;

  protected View mRootView;
  /**
   * Created in findView with no cursor; its record type must match mCurrentCategoryId before a
   * cursor for that category is swapped in.
   */
  private MissionExchangeRecordAdapter exchangeRecordAdapter;
  protected ListView mMissionRecordList;
  /**
   * Bound to the main looper; every show or hide of the empty and loading views is posted through
   * it, so those changes run after the work already queued on the UI thread.
   */
  protected Handler mHandler;

  /**
   * Blank spacer whose height is the tab strip dimension, added as a list header so the first
   * record starts that far down.
   */
  protected View mRecordListHeaderView;
  /** 列表第一列上方的分隔線 */
  protected View mRecordListTopDivider;
  protected RelativeLayout mEmptyLayout;
  protected ImageView mEmptyImg;
  protected ImageView mEmptyLoadingImg;

  /**
   * ga_category is fixed once in onCreateView, while ga_action is rewritten whenever the category
   * is set; sendGAEvent sends the pair as they stand.
   */
  public String ga_category = "";
  public String ga_action = "";

  /**
   * Tab strip and pager; it is given the ListView so it can report that list's scroll events
   * through the listener set in findView.
   */
  protected ShelfCategoryListLayoutV5 mCategoryListView;
  private TextView mHeaderTitle;
  private LinearLayout btnBack;

  /**
   * Order matters: mHandler must exist before findView, because findView ends with showEmptyView,
   * which does nothing while mHandler is null; mCurrentCategoryId must be read first because
   * findView and init use it for the adapter type, the loader and the selected tab.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mRootView = inflater.inflate(R.layout.fragment_missionrecord, container, false);

    mHandler = new Handler(Looper.getMainLooper());

    //GA紀錄
    ga_category = getString(R.string.category_mission) + "_" + getString(R.string.category_mission_record);

    // If the stored value is not "0", "1" or "2", initLoader starts no loader and no tab category
    // matches, so the list keeps showing the empty view.
    mCurrentCategoryId = getLastSelectCategoryId();

    findView();

    // Runs after findView because initCategoryView needs mCategoryListView and loader results go
    // into the adapter created there.
    init();

    //title
    mHeaderTitle.setText(R.string.mission_header_btn_record);

    //API:取得全部分類(積分、換貨、兌換券)的兌換紀錄與點數 (非同步)
    SyncDataLogic.getInstance().sendMissionAllTypeExchangeRecordRequest();

    return mRootView;
  }

  /**
   * Binds views, sets up the tab listener, list headers, back button and adapter, then leaves the
   * empty layout showing until a loader delivers rows.
   */
  private void findView() {
    mHeaderTitle = mRootView.findViewById(R.id.fragment_header_title);
    btnBack = mRootView.findViewById(R.id.btGoBack);

    mEmptyLayout = mRootView.findViewById(R.id.rl_record_empty_layout);
    mEmptyImg = mRootView.findViewById(R.id.iv_record_empty);
    mEmptyLoadingImg = mRootView.findViewById(R.id.iv_record_loading);
    mMissionRecordList = mRootView.findViewById(R.id.lv_record_list);
    mCategoryListView = mRootView.findViewById(R.id.mission_recordtype_list);
    mCategoryListView.setHasParentContainer(true);
    mCategoryListView.setListView(mMissionRecordList);
    mCategoryListView.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The adapter is marked busy while the user drags or flings and cleared on idle; any other
        // state leaves the flag unchanged.
        switch (scrollState) {
          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            exchangeRecordAdapter.setBusy(false);
            break;
          case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            exchangeRecordAdapter.setBusy(true);
            break;
          case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            exchangeRecordAdapter.setBusy(true);
            break;
        }
      }
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // Pull-to-refresh is allowed only when the list is at its top; headers count as items, so
        // position 0 is the top divider.
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
          MainActivityV5 activity = (MainActivityV5) getActivity();
          MainActivityV5.setRefreshEnable(firstVisibleItem == 0);
        }
      }
      @Override
      public void onClickTab(String id) {
        // Tapping the selected tab again scrolls to the top; a different tab is handled by
        // onViewPagerPageSelected instead.
        if (id.equals(mCurrentCategoryId)) { //when clicking same tab, list scroll to top
          listScrollToTop();
        }
      }
      @Override
      public void onViewPagerPageSelected(String typeId, String typeName, int position) {
        // changeCategory ignores a repeated id, but the all-type request and the analytics event
        // are still sent on every page selection.
        changeCategory(typeId);
        //change category --> request to get exchange records of all types
        SyncDataLogic.getInstance().sendMissionAllTypeExchangeRecordRequest();
        sendGAEvent();
      }
      @Override
      public void onViewPagerPageScrollStateChanged(int state) {}
      @Override
      public void onViewPagerPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {}
      @Override
      public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {}
      @Override
      public void onTabScrolled(RecyclerView recyclerView, int dx, int dy) {}
    });

    // Returning true consumes every touch on the empty layout, so touches do not pass through to
    // views beneath it.
    mEmptyLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    mRecordListHeaderView = new View(getActivity());
    mRecordListHeaderView.setLayoutParams(
        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.recycle_tab_height)));
    mRecordListTopDivider = new View(getActivity());
    mRecordListTopDivider.setLayoutParams(
        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.cloud_list_horizontal_divider_height)));
    // The divider is added first, so it sits above the spacer; both headers are added before
    // setAdapter below.
    mMissionRecordList.addHeaderView(mRecordListTopDivider);
    mMissionRecordList.addHeaderView(mRecordListHeaderView);

    //如果是pad，並且不是ASUS_CZ1000的話，返回鈕隱藏
    if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
      btnBack.setVisibility(View.INVISIBLE);
    }

    btnBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        exitFragment();
      }
    });

    // The adapter starts with a null cursor and flags 0; rows arrive only when a loader result is
    // swapped in.
    exchangeRecordAdapter = new MissionExchangeRecordAdapter(getActivity(), null, 0);
    exchangeRecordAdapter.setRecordType(mCurrentCategoryId);
    mMissionRecordList.setAdapter(exchangeRecordAdapter);

    showEmptyView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Tied to the view lifecycle owner, so the callback is removed when the view is destroyed and
    // back presses go elsewhere after that.
    requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        exitFragment();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // The bus handler is registered only between onResume and onPause, so events posted while
    // paused never reach this fragment.
    BusProvider.getInstance().register(mEventBusHandler);
  }

  @Override
  public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(mEventBusHandler);
  }

  /**
   * Inside a DialogActivity the whole activity is closed; otherwise only this fragment's
   * back-stack entry is popped.
   */
  private void exitFragment() {
    if (requireActivity() instanceof DialogActivity) {
      requireActivity().finish();
    } else {
      requireActivity().getSupportFragmentManager().popBackStack();
    }
  }

  /** 當點選已選中的Category, 列表則ScrollToTop */
  public void listScrollToTop() {
    // The null checks cover calls made before the views exist; the post runs the tab reveal and
    // scroll after the work already queued on the main thread.
    if (mHandler != null && mMissionRecordList != null && mCategoryListView != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mCategoryListView.showTab(true);
          mMissionRecordList.smoothScrollToPosition(0);
        }
      });
    }
  }

  /** 兌換紀錄取得結果 (目前不做處理) */
  public void onMissionGetExchangeRecord(RequestEventGetMissionExchangeRecord event) {

  }

  /**
   * The loader is started before the tabs are built so ga_action is already set for the selected
   * category when sendGAEvent runs.
   */
  private void init() {
    initLoader();
    initCategoryView();
    sendGAEvent();
  }

  /**
   * Tabs are added in the fixed order point, exchange, coupon, matching the category ids 0, 1 and
   * 2.
   */
  private void initCategoryView() {
    BookShelfTabItem pointType = new BookShelfTabItem();
    pointType.setTypeId(MISSIONRECORD_CATEGORY_ID_POINT);
    pointType.setTypeName(getString(R.string.mission_record_category_point));
    mCategoryList.add(pointType);
    BookShelfTabItem exchangeType = new BookShelfTabItem();
    exchangeType.setTypeId(MISSIONRECORD_CATEGORY_ID_EXCHANGE);
    exchangeType.setTypeName(getString(R.string.mission_record_category_exchange));
    mCategoryList.add(exchangeType);
    BookShelfTabItem couponType = new BookShelfTabItem();
    couponType.setTypeId(MISSIONRECORD_CATEGORY_ID_COUPON);
    couponType.setTypeName(getString(R.string.mission_record_category_coupon));
    mCategoryList.add(couponType);

    // Tablets use a fixed 150 dp per tab; phones use a third of findWindowResolution converted
    // from dp, so a value of 360 gives 120 dp per tab.
    int categoryTabWidth;
    if (SystemManager.getInstance().isPad()) {
      categoryTabWidth = SystemManager.getInstance().convertDpToPixel(150.0F);
    } else {
      categoryTabWidth = SystemManager.getInstance().convertDpToPixel(SystemManager.getInstance().findWindowResolution() / 3);
    }
    if (mCategoryListView != null) {
      mCategoryListView.setCategoryListData(mCategoryList, mCurrentCategoryId, categoryTabWidth);
      mCategoryListView.showTab(true);
    }
  }

  /**
   * Steps for a new category: stop the refresh indicator, clear the adapter so the old category's
   * rows vanish at once, retype the adapter, restart the loader, then save the id, which also
   * updates mCurrentCategoryId. The new loader's cursor arrives later through onLoadFinished,
   * which compares against the updated id.
   */
  private void changeCategory(String typeId) {
    if (!typeId.equals(mCurrentCategoryId)) {
      if (getActivity() != null && getActivity() instanceof MainActivityV5) {
        final MainActivityV5 activity = (MainActivityV5) getActivity();
        MainActivityV5.setRefreshing(false);
      }

      exchangeRecordAdapter.swapCursor(null);

      exchangeRecordAdapter.setRecordType(typeId);

      restartLoader(typeId);

      setLastSelectCategoryId(typeId);

      // mCurrentCategoryId already holds typeId here, so this picks the analytics action for the
      // new category.
      if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)){
        ga_action = getString(R.string.action_mission_record_point);
        exchangeRecordAdapter.setRecordType(MISSIONRECORD_CATEGORY_ID_POINT);
      }else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)){
        ga_action = getString(R.string.action_mission_record_exchange);
        exchangeRecordAdapter.setRecordType(MISSIONRECORD_CATEGORY_ID_EXCHANGE);
      }else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)){
        ga_action = getString(R.string.action_mission_record_coupon);
        exchangeRecordAdapter.setRecordType(MISSIONRECORD_CATEGORY_ID_COUPON);
      }
    }
  }

  /**
   * initLoader reuses a loader already registered under the same id and only creates one if none
   * exists, unlike restartLoader, which discards the old one.
   */
  private void initLoader() {
    if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
      ga_action = getString(R.string.action_mission_record_point);
      LoaderManager.getInstance(this).initLoader(MISSIONRECORD_LOADER_ID_POINT, null, this);
    } else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
      ga_action = getString(R.string.action_mission_record_exchange);
      LoaderManager.getInstance(this).initLoader(MISSIONRECORD_LOADER_ID_EXCHANGE, null, this);
    } else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
      ga_action = getString(R.string.action_mission_record_coupon);
      LoaderManager.getInstance(this).initLoader(MISSIONRECORD_LOADER_ID_COUPON, null, this);
    }
  }

  /**
   * An id outside the three categories restarts nothing.
   */
  private void restartLoader(String typeId) {

    if (typeId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
      LoaderManager.getInstance(this).restartLoader(MISSIONRECORD_LOADER_ID_POINT, null, this);
    } else if (typeId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
      LoaderManager.getInstance(this).restartLoader(MISSIONRECORD_LOADER_ID_EXCHANGE, null, this);
    } else if (typeId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
      LoaderManager.getInstance(this).restartLoader(MISSIONRECORD_LOADER_ID_COUPON, null, this);
    }

  }

  /**
   * Turns a loader id back into its category id for BookShelfLogic; an unknown id yields null.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case MISSIONRECORD_LOADER_ID_POINT:
        return BookShelfLogic.getInstance().getMissionExchangeRecordLoader(MISSIONRECORD_CATEGORY_ID_POINT);
      case MISSIONRECORD_LOADER_ID_EXCHANGE:
        return BookShelfLogic.getInstance().getMissionExchangeRecordLoader(MISSIONRECORD_CATEGORY_ID_EXCHANGE);
      case MISSIONRECORD_LOADER_ID_COUPON:
        return BookShelfLogic.getInstance().getMissionExchangeRecordLoader(MISSIONRECORD_CATEGORY_ID_COUPON);
      default:
        return null;
    }
  }

  /**
   * The refresh indicator is stopped for any loader, but a cursor is shown only if its loader
   * matches the selected category; for example, after switching from points to exchanges, a late
   * points result is dropped.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if(data != null) { Log.d("###", "MissionRecordFragment onLoadFinished cursor count:" + data.getCount()); }
    int id = loader.getId();
    if (getActivity() != null && getActivity() instanceof MainActivityV5) {
      MainActivityV5 activity = (MainActivityV5) getActivity();
      MainActivityV5.setRefreshing(false);
    }

    switch (id) {
      case MISSIONRECORD_LOADER_ID_POINT:
        if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
          flashListByCursor(data);
        }
        break;
      case MISSIONRECORD_LOADER_ID_EXCHANGE:
        if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
          flashListByCursor(data);
        }
        break;
      case MISSIONRECORD_LOADER_ID_COUPON:
        if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
          flashListByCursor(data);
        }
        break;
    }
  }

  /**
   * A cursor with rows is swapped into the adapter and the list shown; a null or empty cursor
   * clears the adapter, hides the list and shows the empty layout with its spinner.
   */
  private void flashListByCursor(Cursor data) {
    if (data != null && data.getCount() > 0) {

      // A cursor that has already been closed is not handed to the adapter, though the list is
      // still made visible.
      if (data != null && !data.isClosed()) {
        exchangeRecordAdapter.swapCursor(data);
      }

      mMissionRecordList.setVisibility(View.VISIBLE);

      hideEmptyView();
    } else {
      exchangeRecordAdapter.swapCursor(null);
      mMissionRecordList.setVisibility(View.INVISIBLE);

      showEmptyView();
    }
  }

  /**
   * The spinner is loaded from the application context and hides and clears itself when its
   * animation ends, so it stops after one run even if no data arrives.
   */
  private void showEmptyLoadingView() {
    if (mHandler != null && mEmptyLoadingImg != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mEmptyLoadingImg.setVisibility(View.VISIBLE);
          Animation anim = AnimationUtils.loadAnimation(HBApplication.getAppContext(),
              R.anim.rotate_5sec);
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              mEmptyLoadingImg.setVisibility(View.GONE);
              mEmptyLoadingImg.clearAnimation();
            }
          });
          mEmptyLoadingImg.startAnimation(anim);
        }
      });
    }
  }

  private void hideEmptyLoadingView() {
    if (mHandler != null && mEmptyLoadingImg != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mEmptyLoadingImg.setVisibility(View.GONE);
          mEmptyLoadingImg.clearAnimation();
        }
      });
    }
  }

  /**
   * Posts twice: the empty layout becomes visible first, and the spinner is posted from inside
   * that runnable, so it starts one turn of the queue later.
   */
  private void showEmptyView() {
    if (mHandler != null && mEmptyLayout != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mEmptyLayout.setVisibility(View.VISIBLE);
          showEmptyLoadingView();
        }
      });
    }
  }

  /**
   * Mirrors showEmptyView: the layout is hidden first, then the spinner's hide is posted.
   */
  private void hideEmptyView() {
    if (mHandler != null && mEmptyLayout != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mEmptyLayout.setVisibility(View.GONE);
          hideEmptyLoadingView();
        }
      });
    }
  }

  /**
   * Each of the three loaders clears the adapter on reset so the list no longer uses the cursor
   * being released.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

    int id = loader.getId();
    switch (id) {
      case MISSIONRECORD_LOADER_ID_POINT:
      case MISSIONRECORD_LOADER_ID_EXCHANGE:
      case MISSIONRECORD_LOADER_ID_COUPON:
        if (exchangeRecordAdapter != null) {
          exchangeRecordAdapter.swapCursor(null);
        }
        break;
    }
  }

  /**
   * The saved category is keyed by the current user, so each user reopens on their own last tab.
   */
  private String getLastSelectCategoryId() {
    return UserPreferencesManager.getInstance().getMissionExchangeRecord(SystemManager.getInstance().getCurrentUser());
  }

  private void setLastSelectCategoryId(String categoryId) {
    UserPreferencesManager.getInstance().setMissionExchangeRecord(SystemManager.getInstance().getCurrentUser(), categoryId);
    mCurrentCategoryId = categoryId;
  }

  /**
   * The swipe-refresh receiver is active only between onStart and onStop.
   */
  @Override
  public void onStart() {
    super.onStart();
    IntentFilter filter = new IntentFilter(
        "action_swipe_refresh_start");
    CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh,
        filter);
  }

  @Override
  public void onStop() {
    super.onStop();
    CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
  }

  private final Object mEventBusHandler = new Object() {
    /** 兌換紀錄取得結果，轉交給Fragment處理 */
    @Subscribe
    public void onMissionGetExchangeRecord(RequestEventGetMissionExchangeRecord event) {
      MissionRecordFragment.this.onMissionGetExchangeRecord(event);
    }
  };

  /**
   * The host activity must implement OnFragmentAction; otherwise attaching fails with a
   * ClassCastException that names the activity.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      onFragmentAction = (OnFragmentAction) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnFragmentAction");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    onFragmentAction = null;
  }

  /**
   * A refresh requests fresh records only for the selected category; with an unrecognised id no
   * request is sent, so the refresh indicator is stopped here directly.
   */
  private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
        // 向Web Service取得最新的兌換紀錄
        SyncDataLogic.getInstance().sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.POINTS);
      } else if(mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
        SyncDataLogic.getInstance().sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.EXCHANGES);
      } else if(mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
        SyncDataLogic.getInstance().sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.COUPONS);
      } else {
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
          final MainActivityV5 activity = (MainActivityV5) getActivity();
          MainActivityV5.setRefreshing(false);
        }
      }
    }
  };

  /**
   * Set in onAttach and cleared in onDetach; null whenever the fragment is not attached.
   */
  OnFragmentAction onFragmentAction;

  /**
   * Passing null detaches the adapter's cursor and queues the empty-view changes before the views
   * are destroyed.
   */
  @Override
  public void onDestroyView() {
    flashListByCursor(null);
    super.onDestroyView();
  }

  /**
   * Logs the current ga_category and ga_action, with two empty strings for the remaining
   * arguments.
   */
  private void sendGAEvent(){
    HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
  }
}
