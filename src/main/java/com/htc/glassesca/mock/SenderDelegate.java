/*
 * Callbacks a sender drives: start, each outgoing byte buffer, then finish.
 */
package com.htc.glassesca.mock;

public interface SenderDelegate {
    void onSenderStart();
    void sendDataOverNetwork(byte[] buffer);
    void onSenderFinish();
}
