/*
 * Runs a Bluetooth RFCOMM client connection to one device on one of two channels, queuing outgoing
 * bytes and passing incoming bytes to the base class through onReceive. Callers set the device,
 * security flag and channel with setConfig before registering a callback, because registerCallback
 * starts the inner handler, whose start picks a service UUID from mChannel and whose send thread
 * dereferences mDevice. The send thread creates and connects the socket, sizes buffers from the
 * socket's packet limits, starts a receive thread, reports CONNECTED, then drains the deque into
 * the output stream. A failure on either thread reports DISCONNECTING, interrupts both threads,
 * closes the socket and then reports DISCONNECTED. Public methods lock on the connection object,
 * but the two worker threads share the socket and buffer sizes without that lock.
 */
package com.htc.glassesca.connection.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.htc.glassesca.connection.BaseConnection
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.IConnectionCallback
import com.htc.viveglass.sdk.Log
import java.io.IOException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque

/**
 * Class definition for what we need to open a Bluetooth connection with glasses
 */
class BtSppConnection(val context: Context) : BaseConnection() {
    companion object {
        private const val TAG = "BTSppConnection"
        private const val MY_SPP_SERVICE_NAME = "BT_SPP_EAGLE_SERVICE"
        private const val MY_SPP_AUDIO_SERVICE_NAME = "BT_SPP_EAGLE_AUDIO_SERVICE"
        private const val MY_SPP_VIDEO_SERVICE_NAME = "BT_SPP_EAGLE_VIDEO_SERVICE"
        private val MY_SPP_UUID =
            UUID.fromString("7D11EC36-B160-4D39-8940-D139D783912E")
        /**
         * These two UUIDs are the service records that start passes to the send thread, chosen by
         * mChannel.
         */
        private val MY_SPP_AUDIO_UUID =
            UUID.fromString("F4712959-6FFC-4AD0-B816-A70CD2A15A1E")
        private val MY_SPP_VIDEO_UUID =
            UUID.fromString("48FB70CC-1B7A-40C5-B163-2687058E9A14")
        /**
         * Sets the outgoing chunk size and receive buffer size until the socket reports its own
         * limits, and is the fallback when a reported limit is zero.
         */
        private const val DEFAULT_BUFFER_SIZE = 1024
        private const val TEST_SEND_FAKE_DATA = false
    }

    // True if user ever Registered the channel data callback.
    private var mIsRegistered = false

    // True if this socket requires encryption.
    private var mSecure = false

    // Connection target device.
    private var mDevice: BluetoothDevice? = null

    // The channel used for the connection.
    private var mChannel = -1

    // The handler that handles the background socket tasks.
    private var mSocketThreadHandler: SocketThreadHandler? = null

    @Synchronized
    fun setConfig(device: BluetoothDevice?, secure: Boolean, channel: Int) {
        mDevice = device
        mSecure = secure
        mChannel = channel
    }

    /**
     * Returns true only when every compared setting matches; a null device skips the address
     * check, so only secure and channel are compared. For example, a stored channel of 1 against
     * an argument of 0 returns false even when the addresses match.
     */
    fun checkConfig(device: BluetoothDevice?, secure: Boolean, channel: Int): Boolean {
        synchronized(this) {
            if (device != null) {
                if (mDevice == null) {
                    return false
                }
                if (mDevice!!.address != device.address) {
                    return false
                }
            }
            if (mSecure != secure) {
                return false
            }
            if (mChannel != channel) {
                return false
            }
            return true
        }
    }

    @Synchronized
    override fun registerCallback(iConnectionCallback: IConnectionCallback) {
        super.registerCallback(iConnectionCallback)
        // A null socket makes the send thread create and connect a new socket from mDevice.
        startSocketThreadHandler(null)
        mIsRegistered = true
    }

    @Synchronized
    override fun unregisterCallback() {
        super.unregisterCallback()
        mIsRegistered = false
        // Interrupts both threads and closes the socket, then drops the handler so the next
        // registerCallback builds a fresh one with an empty queue.
        stopSocketThreadHandler()
    }

    /**
     * Empty input returns false; otherwise this returns true even when no handler exists and
     * nothing is queued, because it only enqueues and the send thread writes later.
     */
    override fun write(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) {
            return false
        }
        synchronized(this) {
            if (mSocketThreadHandler != null) {
                mSocketThreadHandler!!.sendBuffer(bytes)
            }
            return true
        }
    }

    @Synchronized
    override fun clear() {
        mSocketThreadHandler?.clear()
    }

    private fun startSocketThreadHandler(socket: BluetoothSocket?) {
        // CONNECTING is reported here, before any socket exists; CONNECTED comes later from the
        // send thread.
        onConnectionChanged(ConnectionState.CONNECTING)
        if (mSocketThreadHandler == null) {
            mSocketThreadHandler = SocketThreadHandler()
        }
        mSocketThreadHandler!!.setSocket(socket)
        mSocketThreadHandler!!.start()
    }

    private fun stopSocketThreadHandler() {
        if (mSocketThreadHandler != null) {
            mSocketThreadHandler!!.release()
            mSocketThreadHandler = null
        }
    }

    /* This class handles all socket communication, including initializing and releasing
    * a socket, and sending and receiving messages on that socket. */
    private inner class SocketThreadHandler {
        private var mSocket: BluetoothSocket? = null
        /**
         * Unbounded queue shared by sendBuffer, clear and the send thread, whose take blocks until
         * a chunk arrives.
         */
        private val mBytesDeque: BlockingDeque<ByteArray> = LinkedBlockingDeque()
        private var mSendThread: Thread? = null
        private var mReceiveThread: Thread? = null
        private var mSendBufferSize=DEFAULT_BUFFER_SIZE
        private var mReceiveBufferSize=DEFAULT_BUFFER_SIZE

        /**
         * Called by unregisterCallback and by both worker threads on failure; interrupting ends a
         * blocked take, and closing the socket aborts a blocked connect or read.
         */
        fun release() {
            mSendThread?.interrupt()
            mReceiveThread?.interrupt()
            try {
                mSocket?.close()
            } catch (e: Exception) {
                Log.i(TAG, "Error when closing server socket.")
            }
        }

        fun setSocket(socket: BluetoothSocket?) {
            Log.d(TAG, "setSocket being called.")
            if (socket == null) Log.d(TAG, "Setting a null socket.")
            // A previous socket is closed only when it is connected.
            if (mSocket != null) {
                if (mSocket!!.isConnected) {
                    try {
                        mSocket!!.close()
                    } catch (e: Exception) {
                        Log.i(TAG, "[setSocket] IOException, $e")
                    }
                }
            }
            mSocket = socket
        }

        fun start() {
            // Any other channel logs and returns without starting a thread, so nothing after
            // CONNECTING is reported.
            when (mChannel) {
                BtSppConstants.CHANNEL_AUDIO -> mSendThread = createSendThread(MY_SPP_AUDIO_UUID)

                BtSppConstants.CHANNEL_VIDEO -> mSendThread = createSendThread(MY_SPP_VIDEO_UUID)

                else -> {
                    Log.i(TAG, "invalid channel")
                    return
                }
            }
            mSendThread!!.start()
        }

        // public methods
        fun sendBuffer(bytes: ByteArray) {
            // split one message into chunks of mSendBufferSize bytes if it is longer
            if (bytes.size > mSendBufferSize) {
                // Example with a 1024-byte limit: a 2500-byte message gives chunks [0,1024) and
                // [1024,2048), the loop stops at 3072, and the tail [2048,2500) adds 452 bytes. A
                // 2048-byte message gives [0,1024), then the tail [1024,2048).
                var fromIndex = 0
                var toIndexExcluding = mSendBufferSize
                while (toIndexExcluding < bytes.size) {
                    val msg = bytes.copyOfRange(fromIndex, toIndexExcluding)
                    mBytesDeque.add(msg)
                    fromIndex+=mSendBufferSize
                    toIndexExcluding+=mSendBufferSize
                }
                if (fromIndex < bytes.size) {
                    val msg = bytes.copyOfRange(fromIndex, bytes.size)
                    mBytesDeque.add(msg)
                }
            } else {
                mBytesDeque.add(bytes)
            }
        }

        fun clear() {
            mBytesDeque.clear()
        }

        /**
         * Any exception calls release, which closes the socket, so writeBufferFromQueue stops at
         * its next isConnected check.
         */
        fun writeBuffer(bytes: ByteArray) {
            try {
                if (mSocket == null) {
                    Log.i(TAG, "Socket is null")
                } else if (mSocket!!.outputStream == null) {
                    Log.i(TAG, "Socket output stream is null")
                } else {
                    mSocket!!.outputStream.write(bytes)
                }
            } catch (e: UnknownHostException) {
                Log.i(TAG, "Unknown Host, $e")
                release()
            } catch (e: IOException) {
                Log.i(TAG, "IOException, $e")
                release()
            } catch (e: Exception) {
                Log.i(TAG, "Error, $e")
                release()
            }
        }

        fun createSendThread(uuid: UUID?): Thread? {
            return Thread {
                try {
                    // A non-null socket here was supplied through setSocket, so connecting is
                    // skipped.
                    if (mSocket == null) {
                        Log.d(TAG, "createClientThread, " + mDevice + " " + mSecure)
                        val socket =
                            if (mSecure)
                                mDevice!!.createRfcommSocketToServiceRecord(uuid)
                            else
                                mDevice!!.createInsecureRfcommSocketToServiceRecord(uuid)
                        // The socket is stored before the blocking connect so that release can
                        // close it and abort the connect.
                        setSocket(socket)
                        // Stops before the blocking connect if release has already interrupted
                        // this thread.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        socket.connect()
                        Log.d(TAG, "Client-side socket initialized.")
                    } else {
                        Log.d(TAG, "Socket already initialized. skipping!")
                    }
                    // When the transmit limit is positive, only the send size changes; otherwise
                    // only the receive size is read, and the send size keeps its previous value.
                    if (mSocket!!.maxTransmitPacketSize > 0) {
                        mSendBufferSize = mSocket!!.maxTransmitPacketSize
                    } else {
                        mReceiveBufferSize = mSocket!!.maxReceivePacketSize
                    }
                    Log.d(
                        TAG,
                        "createClientThread, send/receive = $mSendBufferSize/$mReceiveBufferSize"
                    )
                    if (mSendBufferSize == 0) {
                        mSendBufferSize = DEFAULT_BUFFER_SIZE
                        Log.d(
                            TAG,
                            "[SPP]Gets Max Send Packet Size is 0, makes it to DEFAULT_BUFFER_SIZE"
                        )
                    }
                    if (mReceiveBufferSize == 0) {
                        mReceiveBufferSize = DEFAULT_BUFFER_SIZE
                        Log.d(
                            TAG,
                            "[SPP]Gets Max Receive Packet Size is 0, makes it to DEFAULT_BUFFER_SIZE"
                        )
                    }
                    // The receive thread is started after the sizes are final because it allocates
                    // its buffer from mReceiveBufferSize.
                    mReceiveThread = createReceiveThread()
                    mReceiveThread?.start()
                    this@BtSppConnection.onConnectionChanged(ConnectionState.CONNECTED)
                } catch (e: Exception) {
                    Log.i(TAG, "Initializing socket failed, UHE: $e")
                    this@BtSppConnection.onConnectionChanged(ConnectionState.DISCONNECTING)
                    release()
                    this@BtSppConnection.onConnectionChanged(ConnectionState.DISCONNECTED)
                    return@Thread
                }
                try {
                    // Blocks on the queue until the socket disconnects or release interrupts the
                    // take.
                    writeBufferFromQueue()
                } catch (e: Exception) {
                    Log.i(TAG, "Message sending loop interrupted, exiting")
                }
            }
        }

        @Throws(InterruptedException::class)
        fun writeBufferFromQueue() {
            // The connection is checked only between packets, so a take that is already waiting
            // keeps waiting until a chunk arrives or the thread is interrupted.
            while (mSocket!!.isConnected) {
                val writePacket = mBytesDeque.take()
                writeBuffer(writePacket)
            }
        }

        fun createReceiveThread(): Thread? {
            return Thread {
                try {
                    val inputStream = mSocket!!.inputStream
                    val buffer = ByteArray(mReceiveBufferSize)
                    var bytesRead: Int
                    while (!Thread.currentThread().isInterrupted) {
                        // Read blocks and returns at most the buffer length; a copy is passed so
                        // the buffer can be reused. For example, 300 bytes read into a 1024-byte
                        // buffer deliver a 300-byte array with a count of 300.
                        bytesRead = inputStream.read(buffer)
                        // End of stream, signalled by -1, ends the loop.
                        if (bytesRead <= 0) {
                            Log.d(TAG, "Get empty buffer")
                            break
                        }
                        this@BtSppConnection.onReceive(
                            buffer.copyOfRange(0, bytesRead),
                            bytesRead
                        )
                    }
                    inputStream.close()
                } catch (e: Exception) {
                    Log.i(TAG, "ReceiveThread loop error: $e")
                }
                // Every exit from the receive loop, normal or on error, tears down the whole
                // connection, including the send thread.
                this@BtSppConnection.onConnectionChanged(ConnectionState.DISCONNECTING)
                release()
                this@BtSppConnection.onConnectionChanged(ConnectionState.DISCONNECTED)
            }
        }

    } // end class SocketThreadHandler
}
