/*
 * Builds and parses the frame layout read by DataBufferDecoder. A frame opens with a 4-byte tag
 * whose first byte gives the type and whose other three bytes are random. Length fields are
 * big-endian, and the frame closes by repeating the same tag. The readers return null or 0 when
 * the requested bytes are not yet present, which the decoder treats as a signal to wait for more
 * data.
 */
package com.htc.glassesca.data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DataBufferUtils {
    public static final byte TAG_JSON_HEAD = 0x00;
    public static final byte TAG_FILE_HEAD = 0x01;

    /**
     * tagBytes must hold at least 4 bytes. The result is tag, name length, name and file size, so
     * it is 16 bytes plus the name length. The decoder then expects that many data bytes followed
     * by the same tag.
     */
    public static byte[] GetHeaderToSendFile(byte[] tagBytes, String fileName, long totalFileSize) {
        byte[] fileNameBytes = fileName.getBytes();
        byte[] tmpBytes = new byte[fileNameBytes.length + 16];

        byte[] fileNameLengthBytes = ByteBuffer.allocate(4).putInt(fileNameBytes.length).array();
        System.arraycopy(tagBytes, 0, tmpBytes, 0, 4);
        System.arraycopy(fileNameLengthBytes, 0, tmpBytes, 4, fileNameLengthBytes.length);
        // The name is encoded with the platform default charset, the same one the decoder's String
        // constructor uses.
        System.arraycopy(fileNameBytes, 0, tmpBytes, 8, fileNameBytes.length);

        byte[] totalFileSizeLongBytes = ByteBuffer.allocate(8).putLong(totalFileSize).array();
        System.arraycopy(totalFileSizeLongBytes, 0, tmpBytes, 8 + fileNameBytes.length,
                totalFileSizeLongBytes.length);

        return tmpBytes;
    }

    public static byte[] GetTagBytesToSendFile() {
        byte[] tagBytes = new byte[4];
        // The random bytes make the closing tag unlikely to match by chance when a frame is cut
        // short.
        new Random().nextBytes(tagBytes);

        tagBytes[0] = TAG_FILE_HEAD;

        return tagBytes;
    }

    public static byte[] GetWrappedBuffersFromBuffer(byte[] buffer) {
        byte[] tagBytes = new byte[4];
        // Layout: 4-byte tag, 4-byte length, payload, then the same 4-byte tag. For example, a
        // 10-byte payload yields 22 bytes.
        byte[] bytesToSend = new byte[8 + buffer.length + 4];

        new Random().nextBytes(tagBytes);
        tagBytes[0] = TAG_JSON_HEAD;
        // add the head tag bytes, the tag bytes only decide the header or the ending
        System.arraycopy(tagBytes, 0, bytesToSend, 0, 4);

        // add the length of json data
        byte[] lengthBytes = ByteBuffer.allocate(4).putInt(buffer.length).array();
        System.arraycopy(lengthBytes, 0, bytesToSend, 4, lengthBytes.length);

        // add the json data
        System.arraycopy(buffer, 0, bytesToSend, 8, buffer.length);

        // add the closing tags
        System.arraycopy(tagBytes, 0, bytesToSend, 8 + buffer.length, tagBytes.length);

        return bytesToSend;
    }


    /**
     * Returns null rather than a partial tag when fewer than 4 bytes remain.
     */
    public static byte[] GetTagBytes(byte[] buffer, int index, int bufferLength) {
        if (bufferLength < index + 4)
            return null;
        else {
            return Arrays.copyOfRange(buffer, index, index + 4);
        }
    }

    /**
     * Returns 0 when fewer than 4 bytes remain, so callers cannot tell a missing field from a
     * stored zero without checking the length themselves.
     */
    public static int GetIntFromBuffer(byte[] buffer, int index, int bufferLength) {
        if (bufferLength < index + 4)
            return 0;
        else {
            byte[] bytes = Arrays.copyOfRange(buffer, index, index + 4);
            return bytesToInt(bytes);
        }
    }
    
    public static long GetLongFromBuffer(byte[] buffer, int index, int bufferLength) {
        if (bufferLength < index + 8)
            return 0;
        else {
            byte[] bytes = Arrays.copyOfRange(buffer, index, index + 8);
            return bytesToLong(bytes);
        }
    }

    /**
     * Sizes the result in a first pass, then copies the pieces in list order. An empty list gives
     * an empty array.
     */
    public static byte[] CombineBuffers(final List<byte[]> bufferObjectList) {
        int totalLength = 0;
        for (byte[] bufferObject : bufferObjectList) {
            totalLength += bufferObject.length;
        }

        byte[] byteBuffer = new byte[totalLength];

        int index = 0;
        for (byte[] bufferObject : bufferObjectList) {
            System.arraycopy(bufferObject, 0, byteBuffer, index, bufferObject.length);
            index += bufferObject.length;
        }

        return byteBuffer;
    }

    private static final String TAG = "DataBufferUtils";

    // convert byte array to int
    private static int bytesToInt(byte[] bytes) {
        // Reads big-endian. For example, bytes 00 00 01 02 give 258. A value with the top bit set
        // comes out negative.
        if (bytes.length != 4)
            return -1;
        else {
            int value = 0;
            for (byte b : bytes) {
                value = (value << 8) | (b & 0xFF);
            }

            return value;
        }
    }

    // convert byte array to long
    private static long bytesToLong(byte[] bytes) {
        // A ByteBuffer reads big-endian by default, which matches putLong in GetHeaderToSendFile.
        // flip resets the position to 0 before getLong.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes);
        ((Buffer) buffer).flip();

        return buffer.getLong();
    }


}
