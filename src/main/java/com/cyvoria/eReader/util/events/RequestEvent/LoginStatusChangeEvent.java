/*
 * Carries the new login state as a public, mutable flag that receivers read directly.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class LoginStatusChangeEvent {
    public boolean isLogin;
    public LoginStatusChangeEvent(boolean isLogin){
        this.isLogin = isLogin;
    }
}
