/*
 * An empty marker class whose meaning comes only from its type when it is posted.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventNotifyExperienceCountDown {
}
