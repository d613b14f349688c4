package com.htc.viveglass.sdk.client;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Receives one encoded media buffer; the buffer is only valid during the call.
 */
public interface StreamingBufferCallback {

    void onReceiveBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
