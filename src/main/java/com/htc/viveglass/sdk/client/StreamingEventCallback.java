/*
 * Describes the one method through which a streaming session reports its events.
 */
package com.htc.viveglass.sdk.client;

import com.htc.viveglass.sdk.StreamingEvent;

public interface StreamingEventCallback {

    void onStreamingEvent(StreamingEvent event);
}
