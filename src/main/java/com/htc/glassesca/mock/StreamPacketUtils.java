/*
 * Splits a byte payload into numbered UDP-sized fragments, each with a 12-byte little-endian
 * header, and rebuilds the payload on the receiving side. Every header carries the frame number,
 * fragment count, fragment index and total size. The reassembler reads that header back, keeps one
 * frame in progress at a time, and returns the whole payload once all of that frame's fragments
 * have arrived.
 */
package com.htc.glassesca.mock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class StreamPacketUtils {
    public static final int    UDP_MTU     = 1400;
    public static final int    HEADER_SIZE = 12;

    public static class StreamFragmenter
    {
        /**
         * @return a List of Big Packets - each contains multiple Numbered UDP Chunks of data
         */
        public static List<byte[]> fragment(byte[] payload, int frameNumber) {
            final int payloadSize   = payload.length;
            // For example, a 3000-byte payload gives ceil(3000/1400) = 3 fragments carrying 1400,
            // 1400 and 200 bytes, sent as 1412, 1412 and 212 bytes.
            final int totalCount    = (int)Math.ceil((double)payloadSize / UDP_MTU);
            List<byte[]> bigPacket     = new ArrayList<>();

            for (int packetNumber = 0; packetNumber < totalCount; packetNumber++) {
                int position    = packetNumber * UDP_MTU;
                int endPos      = Math.min(position + UDP_MTU, payloadSize);
                int packetSize  = endPos - position;

                // Each fragment is the header followed by its slice of the payload. The counts are
                // cast to short, and the reassembler undoes that cast by masking with 0xFFFF.
                ByteBuffer buffer = ByteBuffer.allocate(packetSize + HEADER_SIZE );
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                // Frame ID: 4 bytes
                buffer.putInt(frameNumber);
                // Total packet count: 2 bytes
                buffer.putShort((short) totalCount);
                // Current packet number: 2 bytes
                buffer.putShort((short) packetNumber);
                // Total payload size: 4 bytes
                buffer.putInt(payloadSize);

                // Put actual data
                buffer.put(payload, position, packetSize);

                bigPacket.add(buffer.array());
            }

            return bigPacket;
        }
    }

    public static class StreamReassembler {
        private int currentFrameId      = 0;
        private byte[] buffer           = null;

        private int receivedFragments   = 0;
        private int expectedFragments   = 0;
        private boolean[] receivedIndices = null;

        public byte[] process(byte[] fragment, int length) {
            if (length <= HEADER_SIZE) return null;

            ByteBuffer byteBuffer = ByteBuffer.wrap(fragment, 0, length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int frameNumber  = byteBuffer.getInt();
            int packetCount  = byteBuffer.getShort();
            int packetNumber = byteBuffer.getShort();
            int totalSize    = byteBuffer.getInt();

            packetCount &= 0xFFFF;
            packetNumber &= 0xFFFF;

            // Rejects a header whose declared size is more than its fragment count can carry; the
            // long cast keeps the product from overflowing.
            if (totalSize < 0 || totalSize > (long) packetCount * UDP_MTU) return null;

            // A new frame starts when the frame number differs or when nothing is in progress.
            // After a frame completes, buffer is null but receivedFragments is not reset, so late
            // copies with the same frame number reach the null check below and are dropped.
            if (frameNumber != currentFrameId || (buffer == null && receivedFragments == 0)) {
                // New frame arised
                currentFrameId = frameNumber;
                buffer = new byte[totalSize];
                expectedFragments = packetCount;
                receivedFragments = 0;
                receivedIndices = new boolean[packetCount];
            }

            if (buffer == null) return null;

            int position = packetNumber * UDP_MTU;
            int packetSize = length - HEADER_SIZE;
            // Out-of-range and repeated fragments are skipped, so receivedFragments counts
            // distinct indices only.
            if (position + packetSize <= buffer.length && !receivedIndices[packetNumber]){
                receivedIndices[packetNumber] = true;
                System.arraycopy(fragment, HEADER_SIZE, buffer, position, packetSize);
                receivedFragments++;
            }

            if (receivedFragments >= expectedFragments) {
                // Complete, reset and dispatch
                byte[] ret = buffer;
                buffer = null;
                return ret;
            }
            return null;
        }
    }
}
