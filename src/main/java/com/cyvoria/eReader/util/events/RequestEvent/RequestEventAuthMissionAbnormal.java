package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * token 校验异常时触发该事件。
 */
public class RequestEventAuthMissionAbnormal {
}
