/*
 * Splits a byte stream that arrives in arbitrary chunks into framed messages and hands them to a
 * DecoderCallback. addBuffer appends each chunk to one growing buffer, and checkWrappedBuffer then
 * consumes it as a state machine. The fields tagBytes, jsonDataLength, fileNameLength, fileName
 * and fileDataRemaining record how far the current frame has been read, so a frame can span many
 * calls. A JSON frame is delivered whole on its closing tag. A file frame is streamed to the
 * callback chunk by chunk. Unconsumed bytes are moved to the front of the buffer to wait for the
 * next chunk.
 */
package com.htc.glassesca.data;

import android.content.Context;

import com.htc.viveglass.sdk.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataBufferDecoder {
    // Interface
    public interface DecoderCallback {
        /**
         * Called once per JSON frame with the concatenation of every slice collected for it, after
         * the matching closing tag has been read.
         */
        void onReceiveJsonData(byte[] jsonData);

        // completionRate: [0 ~ 1]
        void onReceiveFile(String fileName, byte[] recvBytes, int addIndex, int addCount, float completionRate);
    }

    // Member Variable
    private static final String TAG = "DataBufferDecoder";
    private static final boolean DEBUG = false;

    private Context context;

    private DecoderCallback mCallback;

    /**
     * Bytes not yet consumed always start at index 0. The array may be larger than
     * wrappedBufferLength, and only the first wrappedBufferLength bytes are valid.
     */
    private byte[] wrappedBuffer = new byte[0];
    private int wrappedBufferLength = 0;

    /**
     * The four opening bytes of the current frame, or null between frames. The first byte selects
     * JSON or file, and the closing tag must equal all four bytes.
     */
    private byte[] tagBytes = null;

    /**
     * -1 means the length prefix has not been read, a positive value is the number of payload
     * bytes still expected, and 0 means the closing tag is next.
     */
    private int jsonDataLength = -1;
    private final List<byte[]> jsonDataArray = new ArrayList<byte[]>();

    private int fileNameLength = -1;
    /**
     * Counts down as file chunks are delivered. fileDataLength keeps the total so a completion
     * rate can be computed.
     */
    private long fileDataRemaining = -1;
    private long fileDataLength = -1;

    private String fileName = null;

    private static final int TIME_INTERVAL = 30000; // millis
    /**
     * Starts at 0, so the first addBuffer call always takes the reset branch.
     */
    private long lastAddTime = 0;

    // Init Function


    public DataBufferDecoder(Context context, DecoderCallback callback) {
        this.context = context;
        this.mCallback = callback;
    }

    public void setCallback(DecoderCallback callback) {
        this.mCallback = callback;
    }

    // Feature Function
    public synchronized void addBuffer(byte[] buffer, int length) throws Exception {
        // After 30 s of silence, any partly read frame is dropped and the buffer is sized to fit
        // exactly this chunk.
        if(System.currentTimeMillis() > lastAddTime + TIME_INTERVAL) {
            Log.i(TAG, "Warning: clearing data buffer after no data added for at least " + TIME_INTERVAL/1000 + " seconds.");
            wrappedBuffer = new byte[length];
            clear();
        } else if (wrappedBuffer.length < wrappedBufferLength + length){
            // grow the buffer so the new data fits
            byte[] tmpBytes = new byte[wrappedBufferLength + length];
            System.arraycopy(wrappedBuffer, 0, tmpBytes, 0, wrappedBufferLength);
            wrappedBuffer = tmpBytes;
        }

        // length must not exceed buffer.length.
        System.arraycopy(buffer, 0, wrappedBuffer, wrappedBufferLength, length);
        wrappedBufferLength += length;

        lastAddTime = System.currentTimeMillis();

        checkWrappedBuffer(0);
    }

    /**
     * Each branch consumes one field, advances index and recurses. When too few bytes are present
     * it compacts the buffer and returns, so parsing resumes at the same state on the next
     * addBuffer.
     */
    private void checkWrappedBuffer(int index) {
        if (wrappedBufferLength == index) {
            removeWrappedBuffer(index);
            return;
        }

        if (tagBytes == null) {
            // With fewer than 4 bytes available, GetTagBytes returns null and the bytes are kept
            // for later.
            tagBytes = DataBufferUtils.GetTagBytes(wrappedBuffer, index, wrappedBufferLength);
            if (tagBytes == null) {
                removeWrappedBuffer(index);
                return;
            }
            index += tagBytes.length;
        }

        // Any tag whose first byte is neither type discards the whole buffer.
        switch (tagBytes[0]) {
            case DataBufferUtils.TAG_JSON_HEAD:
                decodeJsonBuffer(index);
                break;

            case DataBufferUtils.TAG_FILE_HEAD:
                decodeFileBuffer(index);
                break;

            default:
                clear();
                break;
        }

    }

    /**
     * Moves the bytes from index onward to the front. With index 0 nothing moves.
     */
    private void removeWrappedBuffer(int index) {
        if (index > 0) {
            int newLength = wrappedBufferLength - index;
            System.arraycopy(wrappedBuffer, index, wrappedBuffer, 0, newLength);
            wrappedBufferLength = newLength;
        }
    }

    private void decodeJsonBuffer(int index) {
        if (jsonDataLength < 0) {
            // GetIntFromBuffer returns 0 when fewer than 4 bytes are present.
            jsonDataLength = DataBufferUtils.GetIntFromBuffer(wrappedBuffer, index,
                    wrappedBufferLength);
            // A result of 0 with fewer than 4 bytes present means the length is incomplete, so the
            // decoder waits for more data.
            if (wrappedBufferLength < index + 4 && jsonDataLength == 0) {
                jsonDataLength = -1;
                removeWrappedBuffer(index);
                return;
            } else if (jsonDataLength < 0) {
                clear();
                return;
            }
            // Skips the 4-byte length prefix.
            index += 4;

            checkWrappedBuffer(index);
        } else if (jsonDataLength > 0) {
            if (wrappedBufferLength > index) {
                int endIndex = Math.min(index + jsonDataLength, wrappedBufferLength);

                // Copies the slice, because the buffer is compacted and overwritten later. For
                // example, a 10-byte payload arriving as 6 bytes then 4 becomes two list entries.
                jsonDataArray.add(Arrays.copyOfRange(wrappedBuffer, index, endIndex));

                jsonDataLength -= (endIndex - index);

                checkWrappedBuffer(endIndex);
            }
        } else {
            byte[] closeTagBytes = DataBufferUtils.GetTagBytes(wrappedBuffer, index,
                    wrappedBufferLength);
            if (closeTagBytes != null) {
                if (Arrays.equals(tagBytes, closeTagBytes)) {
                    // jsonDataArray is cleared only after CombineBuffers has produced the joined
                    // payload.
                    mCallback.onReceiveJsonData(DataBufferUtils.CombineBuffers(jsonDataArray));
                    clearCacheData();

                    // Skips the closing tag so parsing continues with the next frame in the same
                    // buffer.
                    index += 4;
                    checkWrappedBuffer(index);
                } else {
                    clear();
                    return;
                }
            } else {
                removeWrappedBuffer(index);
            }

        }

    }

    /**
     * Reads the fields in the order GetHeaderToSendFile writes them: a 4-byte name length, the
     * name, an 8-byte data length, the data, then the closing tag.
     */
    private void decodeFileBuffer(int index) {
        if (fileNameLength < 0) {
            fileNameLength = DataBufferUtils.GetIntFromBuffer(wrappedBuffer, index,
                    wrappedBufferLength);
            // A zero length is treated as incomplete input, whether the prefix was missing or was
            // actually zero.
            if (fileNameLength == 0) {
                fileNameLength = -1;
                removeWrappedBuffer(index);
                return;
            } else if (fileNameLength < 0) {
                clear();
                return;
            }

            index += 4;

            checkWrappedBuffer(index);
        } else if (fileName == null) {
            // The name is decoded only once the buffer holds more bytes than the name itself.
            // Otherwise it waits.
            if (wrappedBufferLength > index + fileNameLength) {
                int endIndex = index + fileNameLength;
                fileName = new String(Arrays.copyOfRange(wrappedBuffer, index, endIndex));

                index = endIndex;

                checkWrappedBuffer(index);
            } else {
                removeWrappedBuffer(index);
            }
        } else if (fileDataRemaining < 0) {
            fileDataRemaining = DataBufferUtils.GetLongFromBuffer(wrappedBuffer, index,
                    wrappedBufferLength);
            // GetLongFromBuffer returns 0 when fewer than 8 bytes are present, so this means the
            // length field is incomplete.
            if (wrappedBufferLength < index + 8 && fileDataRemaining == 0) {
                Log.i(TAG, "need more data to get data length");
                fileDataLength = -1;
                fileDataRemaining = -1;
                removeWrappedBuffer(index);
                return;
            } else if (fileDataRemaining < 0) {
                clear();
                return;
            }
            fileDataLength = fileDataRemaining;

            index += 8;

            checkWrappedBuffer(index);
        } else if (fileDataRemaining > 0) {
            if (wrappedBufferLength > index) {
                long endIndex = Math.min(index + fileDataRemaining, wrappedBufferLength);

                // The callback receives the shared buffer with an offset and count, not a copy. It
                // must use the bytes before returning, because later compaction overwrites them.
                final int addCount = (int) (endIndex - index);
                // The rate is computed before fileDataRemaining is reduced, so it reports the
                // share already delivered. For a 1000-byte file sent as 300 then 700 bytes, the
                // calls report 0.0 and then 0.3.
                mCallback
                        .onReceiveFile(fileName, wrappedBuffer, index, addCount, (float) (fileDataLength - fileDataRemaining) / fileDataLength);

                fileDataRemaining -= addCount;

                checkWrappedBuffer((int) endIndex);
            }
        } else {
            byte[] closeTagBytes = DataBufferUtils.GetTagBytes(wrappedBuffer, index,
                    wrappedBufferLength);
            if (closeTagBytes != null) {
                if (Arrays.equals(tagBytes, closeTagBytes)) {
                    // An empty call with rate 1.0 marks a completed file.
                    mCallback.onReceiveFile(fileName, new byte[0], 0, 0, 1.0f);
                    clearCacheData();

                    index += 4;
                    checkWrappedBuffer(index);
                } else {
                    // An addCount of -1 signals that the file transfer failed.
                    mCallback.onReceiveFile(fileName, new byte[0], 0, -1, 0);
                    clear();
                    return;
                }
            } else {
                removeWrappedBuffer(index);
            }

        }

    }

    /**
     * If a file was mid-transfer, the failure signal is sent before the state is wiped. Then all
     * buffered bytes are discarded.
     */
    private void clear() {
        if (fileName != null && fileDataRemaining > 0)
            mCallback.onReceiveFile(fileName, new byte[0], 0, -1, 0);
        clearCacheData();

        wrappedBufferLength = 0;
    }

    /**
     * Resets only the per-frame state and leaves the buffered bytes and fileDataLength untouched,
     * so clear() is used when the buffer must also be dropped.
     */
    private void clearCacheData() {
        tagBytes = null;

        jsonDataLength = -1;
        jsonDataArray.clear();

        fileName = null;
        fileNameLength = -1;
        fileDataRemaining = -1;
    }
}
