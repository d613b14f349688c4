/*
 * Shows a grid of shelf categories for one module and reports the one the user picks.
 * setCategoryList fills mCategoryList from the caller's items and pads the last grid row with
 * blank entries. CategoryAdapter draws each entry as a button and marks the one whose id equals
 * mSelectId. A click posts SelectedCategoryEvent and NotifyModuleCategoryModeUpdatedEvent on the
 * bus, then sends a message to handler H, which asks MainActivityV5 to close the list.
 */
package com.cyvoria.eReader.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleCategoryModeUpdatedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShelfCategoryListFragment extends BaseFragment {
    /**
     * Column counts are picked from SystemManager.isPad, both when a list is set and when the
     * configuration changes.
     */
    private static final int COLUMN_NUMBER_PHONE = 2;
    private static final int COLUMN_NUMBER_PAD = 4;

    /**
     * Only message handled by H, and it closes the list through the activity.
     */
    private static final int MSG_CLOSE_CATEGORY_LIST = 1;
    private View rootView;

    private CategoryAdapter mCategoryAdapter;
    /**
     * Backs the adapter, holding the caller's items followed by any padding entries.
     */
    private final ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
    private ArrayList<BookShelfTabItem> mItems;
    private GridView mGridView;

    /**
     * Id of the highlighted category, replaced when a different category is clicked.
     */
    private String mSelectId;

    private H mHandler;

    /**
     * Sent with each selection event so listeners can tell which module the choice belongs to.
     */
    private CATEGORY_TYPE category_type = CATEGORY_TYPE.RECOMMEND;

    public enum CATEGORY_TYPE {
        RECOMMEND,
        CLOUD,
        BOOK_SHELF,
        BLOG,
        AUDIO

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Casts the host, so this fragment can only be shown inside MainActivityV5.
        mHandler = new H((MainActivityV5) requireActivity());

        rootView = inflater.inflate(R.layout.fragment_shelf_category_list_layout, container, false);
        // Consumes every touch so taps do not fall through to views behind the panel.
        rootView.setOnTouchListener((v, event) -> true);
        initView();

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mGridView != null) {
            // Recomputes columns for the new configuration and redraws the grid, but does not
            // repad mCategoryList.
            int column = SystemManager.getInstance().isPad() ? COLUMN_NUMBER_PAD : COLUMN_NUMBER_PHONE;
            mGridView.setNumColumns(column);
            mGridView.requestLayout();

            if (mGridView.getAdapter() != null) {
                ((BaseAdapter)mGridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * item must not be null, since it is copied and its size is read.
     */
    public void setCategoryList(CATEGORY_TYPE type, ArrayList<BookShelfTabItem> item, String selectId) {
        category_type = type;
        mItems = item;
        mSelectId = selectId;

        mCategoryList.clear();
        mCategoryList.addAll(mItems);

        int column = SystemManager.getInstance().isPad() ? COLUMN_NUMBER_PAD : COLUMN_NUMBER_PHONE;
        if (mGridView != null) {
            mGridView.setNumColumns(column);
        }

        // Pads the list to whole rows: 5 items on a phone with 2 columns leaves 1, so 1 blank is
        // added to make 6; on a pad with 4 columns, 3 blanks make 8. An exact multiple adds none.
        int addCount = item.size() % column;
        if (addCount != 0) {
            for (int i = addCount; i < column; i++) {
                mCategoryList.add(new BookShelfTabItem());
            }
        }

        // Needed because the adapter reads mCategoryList directly and is not told of the rebuild
        // otherwise.
        if (mCategoryAdapter != null) {
            mCategoryAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        LinearLayout closeLayout = rootView.findViewById(R.id.btn_shelf_category_close);
        closeLayout.setOnClickListener(v -> close());

        mGridView = rootView.findViewById(R.id.category_list);

        //添加 adapter
        mCategoryAdapter = new CategoryAdapter(requireContext());
        mGridView.clearChoices();
        mGridView.setAdapter(mCategoryAdapter);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    }

    private void onSelectedCategory(String typeId, String typeName) {
        BusProvider.getInstance().post(new SelectedCategoryEvent(category_type, typeId, typeName));
    }

    /**
     * Does nothing when the host is not MainActivityV5 or the fragment is detached.
     */
    private void close() {
        if (getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).closeShelfCategoryList();
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep it alive, and skips the close
     * once the activity is finishing or destroyed.
     */
    private static class H extends Handler {
        private final WeakReference<MainActivityV5> mWeakActivity;

        public H(MainActivityV5 activity) {
            // The no-argument Handler constructor binds to the current thread's looper, here the
            // main thread because it is built in onCreateView.
            super();
            mWeakActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivityV5 activity = mWeakActivity.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (msg.what == MSG_CLOSE_CATEGORY_LIST) {
                    activity.closeShelfCategoryList();
                }
            }
        }
    }

    private class CategoryAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public CategoryAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mCategoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since entries carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycles row views and keeps the button in a ViewHolder tag so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_category_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookShelfTabItem item = mCategoryList.get(position);
            String typeId = item.typeId;
            String typeName = item.typeName;
            holder.category.setText(typeName);

            // Any entry with an empty id or name is made invisible and unclickable, and it keeps
            // its grid cell.
            if (typeId.isEmpty() || typeName.isEmpty()) {
                holder.category.setOnClickListener(null);
                holder.category.setVisibility(View.INVISIBLE);
            } else {
                holder.category.setVisibility(View.VISIBLE);
                // Recycled buttons get their selected state reset on every bind, so the highlight
                // follows mSelectId.
                holder.category.setSelected(typeId.equals(mSelectId));
                holder.category.setOnClickListener(view -> {
                    // When the stored last shelf position is 2, clicking the already selected
                    // category only closes the list and sends no events.
                    if (UserPreferencesManager.getInstance().getUserLastShelfPosition() == 2) {
                        if (typeId.equals(mSelectId)) {
                            mHandler.sendEmptyMessage(MSG_CLOSE_CATEGORY_LIST);
                            return;
                        }
                    }
                    // The events go out before mSelectId changes and the grid redraws.
                    onSelectedCategory(typeId, typeName);
                    mSelectId = typeId;
                    notifyDataSetChanged();
                    BusProvider.getInstance().post(new NotifyModuleCategoryModeUpdatedEvent(false));
                    // Closing goes through a message, so it runs after this click handler has
                    // returned.
                    mHandler.sendEmptyMessage(MSG_CLOSE_CATEGORY_LIST);
                });
            }

            return convertView;
        }

        /**
         * Holds the row's button, taken from the view by id or passed in directly.
         */
        private static class ViewHolder {
            public final Button category;

            public ViewHolder(View view) {
                this((Button) view.findViewById(R.id.category_text));
            }

            public ViewHolder(Button view) {
                category = view;
            }
        }
    }
}
