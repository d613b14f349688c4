/*
 * Wraps one package string, set by the constructor and exposed read-only through getPkg.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * 開啟類別功能表選單
 */
public class NotifyShowModeMenuEvent {

    private String pkg;

    public NotifyShowModeMenuEvent(String pkgString) {
        pkg = pkgString;
    }

    public String getPkg() {
        return pkg;
    }
}
