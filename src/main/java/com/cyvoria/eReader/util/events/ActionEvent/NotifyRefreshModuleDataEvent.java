/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class NotifyRefreshModuleDataEvent {

    public NotifyRefreshModuleDataEvent() {
    }
}
