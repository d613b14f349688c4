/*
 * Records which source, BOOK or AUDIO, opened the edit menu, plus an ordered list of extra string
 * arguments copied from the varargs array.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知開啟類別編輯選單頁面
 */
public class NotifyOpenModuleEditMenuEvent {

    public enum OPEN_MENU_FROM {BOOK, AUDIO};
    private OPEN_MENU_FROM openMenuFrom = OPEN_MENU_FROM.BOOK;
    private List<String> argList = new ArrayList<>();


    public NotifyOpenModuleEditMenuEvent(OPEN_MENU_FROM fromValue, String... arguments) {
        openMenuFrom = fromValue;

        // Passing an explicit null array or no arguments leaves the list empty rather than null.
        if(arguments != null && arguments.length > 0) {
            for(String arg : arguments) {
                argList.add(arg);
            }
        }
    }

    public OPEN_MENU_FROM getOpenMenuFrom() {
        return openMenuFrom;
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes this event.
     */
    public List<String> getArgList() {
        return argList;
    }
}
