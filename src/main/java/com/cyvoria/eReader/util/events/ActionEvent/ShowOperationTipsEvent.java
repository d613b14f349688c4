/*
 * Carries one public tips type from OperationTipsFragment, assigned from the constructor argument
 * without a null check.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

import com.cyvoria.eReader.fragment.OperationTipsFragment;

/**
 * 主頁 mainFragment, booklistFragment 觸發特定動作要顯示提示跳出框
 */
public class ShowOperationTipsEvent {

    public OperationTipsFragment.TipsType tipsType;

    public ShowOperationTipsEvent(OperationTipsFragment.TipsType type) {
        tipsType = type;
    }
}
