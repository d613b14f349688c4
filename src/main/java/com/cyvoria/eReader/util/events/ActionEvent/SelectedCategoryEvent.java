/*
 * Carries a shelf category type, a category id and an optional extra string. getExtra,
 * getProductId and getCategoryName all return the same extra field, so what that string means
 * depends entirely on how the sender filled it.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;

/**
 * 攜帶 CATEGORY_TYPE
 * ps.也可以放自定義的字串
 */
public class SelectedCategoryEvent {
    public String categoryId;
    public String extra;
    public ShelfCategoryListFragment.CATEGORY_TYPE category_type;

    /**
     * 攜帶 CATEGORY_TYPE, ID
     * 也可以放自定義的字串
     */
    public SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE type, String cat_id, String extraText) {
        category_type = type;
        categoryId = cat_id;
        extra = extraText;
    }

    /**
     * 攜帶 CATEGORY_TYPE, ID
     */
    public SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE type, String cat_id) {
        category_type = type;
        categoryId = cat_id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Same value as getExtra; no separate product id is stored.
     */
    public String getProductId() {
        return extra;
    }

    public String getCategoryName() {
        return extra;
    }

    public ShelfCategoryListFragment.CATEGORY_TYPE getCategory_type() {
        return category_type;
    }
}
