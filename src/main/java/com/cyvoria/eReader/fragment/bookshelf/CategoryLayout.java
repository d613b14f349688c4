/*
 * Builds the local bookshelf's category bar: one item per category from BookShelfLogic, with
 * dividers between items, a check icon on the selected one, and clicks reported to a listener. The
 * check icons, keyed by the hash of the category id, and the listener are kept in static fields
 * shared by every call, so only the most recently built bar is tracked. setCategoryLayout selects
 * the given category and fires the listener once before it returns.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CategoryAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

import java.util.ArrayList;

public class CategoryLayout {

    private static SparseArray<ImageView> categoryChk = null;
    private static CategoryAdapter.CategoryListener lisetener;

    /**
     * 本機書櫃category初始化
     */
    public static void setCategoryLayout(CategoryAdapter.CategoryListener lisetener,final View container,final ShePair data) {
        categoryChk = new SparseArray<ImageView>();
        CategoryLayout.lisetener = lisetener;
        // Cleared when this layout leaves the window and restored if it comes back.
        final SparseArray<ImageView> chk = categoryChk;
        final CategoryAdapter.CategoryListener chkListener = lisetener;
        // On detach the statics are cleared only while they still belong to this bar. On reattach
        // they are restored only if no newer bar has replaced them.
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (categoryChk == null) {
                    categoryChk = chk;
                    CategoryLayout.lisetener = chkListener;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (categoryChk == chk) {
                    categoryChk = null;
                    CategoryLayout.lisetener = null;
                }
            }
        });
        ArrayList<ShePair> categoryDatas = BookShelfLogic.getInstance().getCategories();
        LinearLayout layout = (LinearLayout) container.findViewById(R.id.sort_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SystemManager.getInstance().convertDpToPixel(45));
        // index is the next insert slot, and each category after the first gets a divider at
        // index-1. For example, item0 goes to 0, then item1 to 1, and its divider at 1 pushes
        // item1 to 2.
        int index = 0;
        for (int i = 0; i < categoryDatas.size(); i++) {
            View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_sort_action, null);
            layout.addView(rootView, index, params);
            index++;
            if (i != categoryDatas.size() && i != 0) {
                // 分隔線插在該分類項目之前
                View divide = LayoutInflater.from(container.getContext()).inflate(R.layout.category_divide_layout, null);
                layout.addView(divide, index-1);
                index++;
            }
            setCategoryOption(rootView, categoryDatas.get(i));
        }
        // The initial selection is shown and reported at once, so the listener fires once per
        // setup.
        showCategoryChk(data.first.hashCode());
        lisetener.onCategoryClick(data);
    }



    /**
     * 設定分類項目的名稱與點擊事件
     */
    private static void setCategoryOption(View layout, final ShePair data) {
        TextView nameView = (TextView) layout.findViewById(R.id.action_tv);
        String name = data.second;
        // Phones shorten names longer than 7 characters to 6 characters plus an ellipsis, and pads
        // shorten names longer than 10 characters to 9. For example, an 8-character name on a
        // phone shows its first 6 characters and "...".
        if (!SystemManager.getInstance().isPad() && data.second.length() > 7) {
            name = name.substring(0, 6) + "...";
            nameView.setText(name);
        } else if (SystemManager.getInstance().isPad() && data.second.length() > 10) {
            name = name.substring(0, 9) + "...";
            nameView.setText(name);
        } else {
            nameView.setText(data.second);
        }

        // The icon goes into the static map that showCategoryChk reads. A click uses whichever
        // listener is in the static field at click time.
        categoryChk.put(data.first.hashCode(), (ImageView)layout.findViewById(R.id.action_iv));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryChk(data.first.hashCode());
                lisetener.onCategoryClick(data);
            }
        });
    }

    /**
     * 只顯示選中分類的勾選圖示，找不到時顯示全部分類的
     */
    private static void showCategoryChk(int key) {
        String defaultStr = BookShelfLogic.ID_CATEGORY_ALL;

        // All icons are hidden first, so at most one is visible afterwards. The fallback needs the
        // category list to contain ID_CATEGORY_ALL.
        for(int i=0;i<categoryChk.size();i++) {
            int name_key = categoryChk.keyAt(i);
            categoryChk.get(name_key).setVisibility(View.INVISIBLE);
        }

        if (categoryChk.get(key) != null) {
            categoryChk.get(key).setVisibility(View.VISIBLE);
        } else {
            categoryChk.get(defaultStr.hashCode()).setVisibility(View.VISIBLE);
        }

    }
}
