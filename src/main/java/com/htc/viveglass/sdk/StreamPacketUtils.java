package com.htc.viveglass.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class StreamPacketUtils {
    public static final int HEADER_SIZE = 12; // [4B FrameID][2B TotalPackets][2B PacketIndex][4B TotalSize]
    /**
     * Payload bytes per packet, excluding the 12-byte header, so a full packet is 1412 bytes.
     */
    public static final int UDP_MTU = 1400;
    public static class StreamFragmenter {
        /**
         * Example: a 3000-byte frame gives 3 packets with payloads of 1400, 1400 and 200 bytes at
         * offsets 0, 1400 and 2800. An empty frame gives no packets. Count and index are stored in
         * 16 bits, so frames needing more than 65535 packets do not round-trip.
         */
        public static List<byte[]> fragment(byte[] fullFrame, int frameId) {
            int totalSize = fullFrame.length;
            // Calculate the number of full packets (ceiling operation)
            int totalPackets = (int) Math.ceil(totalSize / (double) UDP_MTU);
            List<byte[]> packets = new ArrayList<>();

            for (int i = 0; i < totalPackets; i++) {
                int offset = i * UDP_MTU;
                int payloadSize = Math.min(UDP_MTU, totalSize - offset);

                // Allocate header + payload
                ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + payloadSize);
                // Byte order must match StreamReassembler.process.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(frameId);                     // 4 bytes
                buffer.putShort((short) totalPackets);      // 2 bytes
                buffer.putShort((short) i);                 // 2 bytes
                buffer.putInt(totalSize);                   // 4 bytes

                buffer.put(fullFrame, offset, payloadSize);
                packets.add(buffer.array());
            }
            return packets;
        }
    }

    /**
     * Rebuilds one frame at a time from packets made by fragment. It holds state without
     * synchronization, so each instance belongs to one receiving thread.
     */
    public static class StreamReassembler {
        private int currentFrameId = 0;
        private byte[] buffer = null;
        private int receivedPackets = 0;
        private int totalPacketsExpected = 0;
        private boolean[] receivedIndices = null;

        public byte[] process(byte[] packetBuffer, int packetSize) {
            if (packetSize <= HEADER_SIZE) return null;

            ByteBuffer packet = ByteBuffer.wrap(packetBuffer, 0, packetSize);
            packet.order(ByteOrder.LITTLE_ENDIAN);

            int frameId = packet.getInt();
            // The mask reads the 16-bit fields as unsigned, from 0 to 65535.
            int totalPackets = packet.getShort() & 0xFFFF;
            int packetIndex = packet.getShort() & 0xFFFF;
            int totalSize = packet.getInt();

            // The declared frame size must be positive and fit into the declared packet count.
            if (totalSize <= 0 || totalSize > totalPackets * UDP_MTU) return null;

            // A new Frame ID starts a new frame; any incomplete previous frame is dropped.
            if (frameId != currentFrameId || (buffer == null && receivedPackets == 0)) {
                currentFrameId = frameId;
                // The frame size and packet count come from the first packet seen for this ID.
                // Later packets of the same frame do not change them.
                buffer = new byte[totalSize];
                receivedPackets = 0;
                totalPacketsExpected = totalPackets;
                receivedIndices = new boolean[totalPackets];
            }

            if (buffer == null) return null; // Current frame already completed or not started

            // Copy the payload immediately into position
            // Offset = PacketIndex * MTU
            int offset = packetIndex * UDP_MTU;
            int payloadLen = packetSize - HEADER_SIZE;

            // A packet whose payload would run past the frame is dropped and not counted. A
            // repeated index is ignored.
            if (offset + payloadLen <= buffer.length && !receivedIndices[packetIndex]) {
                receivedIndices[packetIndex] = true;
                System.arraycopy(packetBuffer, HEADER_SIZE, buffer, offset, payloadLen);
                receivedPackets++;
            }

            // Check if frame is complete
            if (receivedPackets >= totalPacketsExpected) {
                // The internal array goes to the caller. Clearing buffer makes later packets with
                // this frame ID return null until a different ID arrives.
                byte[] completedFrame = buffer;
                buffer = null; // Reset for next frame
                return completedFrame;
            }

            return null;
        }
    }
}
