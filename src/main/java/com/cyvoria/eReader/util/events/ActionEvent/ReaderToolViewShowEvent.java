/*
 * Deprecated holder of a single public show flag, which the only constructor always sets.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * ReaderActivity 控制 uiv 下方畫面顯示
 */
@Deprecated
public class ReaderToolViewShowEvent {

    public boolean show = true;

    public ReaderToolViewShowEvent(boolean b) {
        show = b;
    }
}
