/*
 * Receives UDP datagrams on a port, passes each through a reassembler that yields either a
 * complete audio frame or null, and holds frames in a jitter buffer before handing them to the
 * listener. run creates and owns the socket; stopReceiver aborts and discards held frames, while
 * onStreamingEnd closes the socket so run delivers what remains.
 */
package com.htc.viveglass.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class UdpReceiver extends Thread {
    private static final String TAG = "UdpReceiver";
    /**
     * Datagrams longer than this are truncated by receive to the buffer length.
     */
    private static final int MAX_UDP_PACKET_SIZE = 2048;
    /**
     * Frames held back: frames 1 to 10 are only buffered, the 11th makes the size 11 so one is
     * polled, and from then on each arrival releases one, keeping 10 queued.
     */
    private static final int LOW_WATER_MARK = 10;

    private final int port;
    private final OnAudioFrameReceivedListener listener;
    /**
     * Volatile because run creates it on the receiver thread while the stop methods close it from
     * other threads.
     */
    private volatile DatagramSocket socket;

    private final Queue<ByteBuffer> jitterBuffer = new ConcurrentLinkedQueue<>();

    private volatile boolean isRunning = true;
    private volatile boolean isStreamingEnd = false;

    private final StreamPacketUtils.StreamReassembler reassembler = new StreamPacketUtils.StreamReassembler();

    public interface OnAudioFrameReceivedListener {
        void onFrameReceived(ByteBuffer frame);
    }

    public UdpReceiver(OnAudioFrameReceivedListener listener, int port) {
        Log.i(TAG, "UdpReceiver");
        this.listener = listener;
        this.port = port;
    }

    public void stopReceiver() {
        Log.i(TAG, "stopReceiver");
        isRunning = false;
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        jitterBuffer.clear();
    }

    public void onStreamingEnd() {
        isStreamingEnd = true;
        if (socket != null && !socket.isClosed()) {
            // Closing unblocks receive, so run hands out the frames still held back and ends.
            socket.close();
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "run");
        byte[] buf = new byte[MAX_UDP_PACKET_SIZE];

        try {
            socket = new DatagramSocket(port);
            Log.i(TAG, "Receiver started on port " + port);

            while (isRunning) {
                DatagramPacket packet = new DatagramPacket(buf, MAX_UDP_PACKET_SIZE);
                socket.receive(packet);

                byte[] audioData = reassembler.process(packet.getData(), packet.getLength());
                // Null means the reassembler has no complete frame yet, so nothing is buffered for
                // this datagram.
                if (audioData == null) continue;

                ByteBuffer frame = ByteBuffer.wrap(audioData);
                jitterBuffer.add(frame);

                if (jitterBuffer.size() > LOW_WATER_MARK || isStreamingEnd) {
                    ByteBuffer playableFrame = jitterBuffer.poll();
                    if (listener != null && playableFrame != null) {
                        listener.onFrameReceived(playableFrame);
                    }
                } else if (jitterBuffer.size() == LOW_WATER_MARK && isStreamingEnd) {
                    isRunning = false;
                    break;
                } else {
                    Log.d(TAG, "Buffering... Current size: " + jitterBuffer.size());
                }
            }
        } catch (IOException e) {
            // A close from stopReceiver or onStreamingEnd makes receive throw; only failures
            // outside those cases are logged.
            if (isRunning && !isStreamingEnd) {
                Log.e(TAG, "UDP Receive Error", e);
            }
        } finally {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
        ByteBuffer frame;
        // Drains only after onStreamingEnd; after stopReceiver isRunning is false and the buffered
        // frames are left undelivered.
        while (isRunning && isStreamingEnd && (frame = jitterBuffer.poll()) != null) {
            if (listener != null) {
                listener.onFrameReceived(frame);
            }
        }
    }
}
