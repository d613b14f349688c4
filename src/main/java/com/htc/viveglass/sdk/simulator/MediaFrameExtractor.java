/*
 * Streams the samples of one track from an audio or video resource to a buffer callback on a
 * worker thread, at the pace of each sample's presentation time. processFrames opens the resource,
 * picks the first track whose MIME type starts with the given prefix, and starts the thread. The
 * thread sends STARTED, then one codec-config buffer, then each sample, and sends STOPPED when it
 * ends. The volatile running flag is shared between the caller and the worker, and stopExtract
 * clears it to end the loop early.
 */
package com.htc.viveglass.sdk.simulator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.htc.viveglass.sdk.StreamingEvent;
import com.htc.viveglass.sdk.client.StreamingBufferCallback;
import com.htc.viveglass.sdk.client.StreamingEventCallback;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class MediaFrameExtractor {
    // --- media configuration ---
    private final String mMimeTypePrefix;  // the MIME prefix for track selection
    private final AssetFileDescriptor mFD; // the audio/video resource, closed once the extractor is set up
    private final StreamingBufferCallback mStreamingBufferCallback;
    private final StreamingEventCallback mStreamingEventCallback;
    
    
    // --- media extractor ---
    private MediaExtractor mExtractor;
    /**
     * Set by setup and reset by release; readNextSample treats -1 as end of data.
     */
    private int mTrackIndex = -1; // track index to process, -1 means not yet decided
    
    private volatile boolean mIsRunning = false;
    private Thread mThread = null;

    public MediaFrameExtractor(AssetFileDescriptor fd, String mimeTypePrefix,
                               StreamingBufferCallback streamingBufferCallback,
                               StreamingEventCallback streamingEventCallback) {
        mFD = fd;
        mMimeTypePrefix = mimeTypePrefix;
        mStreamingBufferCallback = streamingBufferCallback;
        mStreamingEventCallback = streamingEventCallback;
    }

    /**
     * Returns true only with mExtractor open and one track selected; on any failure the extractor
     * is released and left null, so callers need no cleanup.
     */
    private boolean setup() {
        boolean ok = false;

        // create the track extractor, note, the fd is closed afterwards
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(mFD);
            mFD.close();
        } catch ( IOException x ) {
            mExtractor.release();
            mExtractor = null;
            try {
                mFD.close();
            } catch ( IOException ignored ) { }
            return false;
        }

        // locate the first track matching the MIME prefix
        for ( int i = 0; i < mExtractor.getTrackCount(); ++i ) {
            String mime = mExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if ( mime != null && mime.startsWith(mMimeTypePrefix) ) {
                mTrackIndex = i;
                mExtractor.selectTrack(mTrackIndex);
                ok = true;
                break;
            }
        }

        if ( !ok ) {
            mExtractor.release();
            mExtractor = null;
        }
        return ok;
    }

    /**
     * Clearing the track index as well makes any later readNextSample return -1 instead of
     * touching a released extractor.
     */
    private void release() {
        if ( mExtractor != null ) {
            mExtractor.release();
            mExtractor = null;
            mTrackIndex = -1;
        }
    }
    
    /**
     * Fills the buffer from offset 0 and copies the sample's size, time and flags into info, then
     * advances, so each call yields the next sample. A negative return means no more data.
     */
    private int readNextSample(final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        if (mExtractor == null || mTrackIndex == -1) {
            return -1; // loop terminator
        }
        int length = mExtractor.readSampleData(buffer, 0);
        if ( length < 0 ) {
            info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return -1;
        }

        info.offset = 0;
        info.size = length;
        info.presentationTimeUs = mExtractor.getSampleTime();
        info.flags = mExtractor.getSampleFlags();
        
        mExtractor.advance();
        
        return length;
    }

    /**
     * Joins csd-0 and csd-1 into one buffer flagged as codec config, e.g. 20 + 8 bytes gives a
     * 28-byte buffer. Nothing is sent when the format has no csd-0.
     */
    private void sendConfigFrame(MediaFormat trackFormat) {
        // bundle the CSD frame to deliver to the receiver
        ByteBuffer csd0 = trackFormat.getByteBuffer("csd-0");
        if ( csd0 != null ) {
            ByteBuffer csd1 = trackFormat.getByteBuffer("csd-1");
            int length = csd0.remaining() + (csd1 != null ? csd1.remaining() : 0);
            ByteBuffer buffer = ByteBuffer.allocate(length);
            // put consumes the remaining bytes of each source buffer, so the lengths must be read
            // before this point.
            buffer.put(csd0);
            if ( csd1 != null ) {
                buffer.put(csd1);
            }
            ((Buffer) buffer).flip();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            if ( mStreamingBufferCallback != null ) {
                mStreamingBufferCallback.onReceiveBuffer(buffer, info); // notify the receiver
            }
        }
    }


    
    /**
     * Returns false if a previous worker is still alive or setup fails, and true once the thread
     * has started. The callbacks run on the worker thread.
     */
    public boolean processFrames() {
        if ( mThread != null && mThread.isAlive() ) {
            // Returns here before setup, leaving the running thread and its extractor untouched.
            return false;
        }

        mIsRunning = true; // mark as running before setup

        // setup cleans up after itself on failure
        if (!setup()) {
            mIsRunning = false;
            return false;
        }
        
        final MediaFormat trackFormat = mExtractor.getTrackFormat(mTrackIndex);

        final ByteBuffer buffer;
        // Used when the format gives no max input size, 1 MiB. The one buffer is reused for every
        // sample.
        int maxLength = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);
        buffer = ByteBuffer.allocate(maxLength);

        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        
        // kick off the thread
        mThread = new Thread(() -> {
            try {
                if(mStreamingEventCallback!=null){
                    mStreamingEventCallback.onStreamingEvent(StreamingEvent.STARTED);
                }

                // send CSD
                sendConfigFrame(trackFormat);

                // pace the samples by their presentation time
                long baseTimeUs = System.nanoTime() / 1000L;
                // A zero-length read also ends the loop, as does end of stream.
                while (readNextSample(buffer, info) > 0) {
                    if ( !mIsRunning ) { break; } // stop requested

                    // stay on time
                    long targetTimeUs = info.presentationTimeUs - (System.nanoTime() / 1000L - baseTimeUs);
                    if ( targetTimeUs > 0 ) {
                        try {
                            Thread.sleep(targetTimeUs / 1000L);
                        } catch (InterruptedException x) {
                            break; // stop requested
                        }
                    }

                    // notify the receiver
                    if (mStreamingBufferCallback != null) {
                        // The next read overwrites this buffer, so the receiver must use or copy
                        // the data before returning.
                        mStreamingBufferCallback.onReceiveBuffer(buffer, info);
                    }

                }
            } finally {
                // cleanup
                mIsRunning = false;
                release();
                if(mStreamingEventCallback!=null){
                    mStreamingEventCallback.onStreamingEvent(StreamingEvent.STOPPED);
                }
            }
        });

        mThread.start();
        return true;
    }

    public void stopExtract() {
        if (!mIsRunning || mThread == null) {
            return;
        }

        // The interrupt wakes a sleeping worker at once. The join waits at most 2 s, and the
        // thread reference is dropped whether or not the worker has finished.
        mIsRunning = false; // let the thread down asap, and wait for it
        mThread.interrupt();
        try {
            mThread.join(2000L);
        } catch ( InterruptedException ignored ) { }
        mThread = null;
    }

    public boolean isRunning(){
        return mIsRunning;
    }
}
