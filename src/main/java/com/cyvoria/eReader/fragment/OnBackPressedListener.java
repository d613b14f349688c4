package com.cyvoria.eReader.fragment;

/**
 * Fragment 統一處理返回鍵的接口
 */
public interface OnBackPressedListener {
    /**
     * 當返回鍵按下時調用
     * @return true 表示該 Fragment 自行處理了返回事件，不再執行默認行為
     *         false 表示該 Fragment 未處理，可執行默認返回行為
     */
    boolean onBackPressed();
}
